// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Every method here is a no-op, so nothing is bound or drawn; Minecraft's pass sets GPU state and
 * issues real draw calls.
 */
public class RenderPass implements AutoCloseable {
	public void setPipeline(RenderPipeline pipeline) {
	}

	public void setUniform(String name, GpuBufferSlice slice) {
	}

	public void setVertexBuffer(int slot, GpuBuffer buffer) {
	}

	public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType indexType) {
	}

	public void bindTexture(String name, GpuTextureView textureView, GpuSampler sampler) {
	}

	public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
	}

	@Override
	public void close() {
	}
}
