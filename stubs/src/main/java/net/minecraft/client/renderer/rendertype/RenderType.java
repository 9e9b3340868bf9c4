// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class RenderType {
	private final String name;
	private final RenderSetup state;

	protected RenderType(String name, RenderSetup state) {
		this.name = name;
		this.state = state;
	}

	public static RenderType create(String name, RenderSetup state) {
		return new RenderType(name, state);
	}

	public RenderPipeline pipeline() {
		return this.state.pipeline;
	}

	public OutputTarget outputTarget() {
		return this.state.outputTarget;
	}

	public int bufferSize() {
		return 1536;
	}

	@Override
	public String toString() {
		return "RenderType[" + this.name + ":" + this.state.textures + "]";
	}
}
