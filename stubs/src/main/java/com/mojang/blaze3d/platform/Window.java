// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.platform;

public class Window {
	private final long handle;
	/**
	 * Size is fixed at 854 by 480, not the real window's.
	 */
	private int width = 854;
	private int height = 480;
	private int guiScale = 2;

	public Window(long handle) {
		this.handle = handle;
	}

	public long handle() {
		return this.handle;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getGuiScaledWidth() {
		return this.width / this.guiScale;
	}

	public int getGuiScaledHeight() {
		return this.height / this.guiScale;
	}
}
