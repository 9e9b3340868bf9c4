// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
	public final boolean useDepth;
	private final GpuTextureView colorTextureView;
	private final GpuTextureView depthTextureView;

	public RenderTarget(String label, boolean useDepth) {
		this.useDepth = useDepth;
		this.colorTextureView = new GpuTextureView(label + " color");
		this.depthTextureView = useDepth ? new GpuTextureView(label + " depth") : null;
	}

	public GpuTextureView getColorTextureView() {
		return this.colorTextureView;
	}

	public GpuTextureView getDepthTextureView() {
		return this.depthTextureView;
	}

	/**
	 * Does nothing here; Minecraft's releases the target's GPU textures.
	 */
	public void destroyBuffers() {
	}
}
