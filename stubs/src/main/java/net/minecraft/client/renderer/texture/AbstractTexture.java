// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
	protected GpuTextureView textureView;
	protected GpuSampler sampler = new GpuSampler();

	public GpuTextureView getTextureView() {
		return this.textureView;
	}

	public GpuSampler getSampler() {
		return this.sampler;
	}

	@Override
	public void close() {
		this.textureView = null;
	}
}
