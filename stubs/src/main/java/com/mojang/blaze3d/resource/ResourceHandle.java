// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.resource;

public final class ResourceHandle<T> {
	private final T value;

	public ResourceHandle(T value) {
		this.value = value;
	}

	public T get() {
		return this.value;
	}
}
