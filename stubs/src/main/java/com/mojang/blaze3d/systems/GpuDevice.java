// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
	private final CommandEncoder commandEncoder = new CommandEncoder();

	public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
		return new GpuBuffer(data.remaining());
	}

	/**
	 * Fixed at 16384 here; Minecraft reports the limit the graphics driver gives.
	 */
	public int getMaxTextureSize() {
		return 16384;
	}

	public CommandEncoder createCommandEncoder() {
		return this.commandEncoder;
	}

	public CompiledPipeline precompilePipeline(RenderPipeline pipeline) {
		return new CompiledPipeline(pipeline, pipeline.getVertexShader() != null && pipeline.getFragmentShader() != null);
	}

	public record CompiledPipeline(RenderPipeline pipeline, boolean isValid) {
	}
}
