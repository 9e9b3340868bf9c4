// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.framegraph;

import java.util.ArrayList;
import java.util.List;

public class FrameGraphBuilder {
	private final List<FramePass> passes = new ArrayList<>();

	public FramePass addPass(String name) {
		FramePass pass = new FramePass(name);
		this.passes.add(pass);
		return pass;
	}

	public List<FramePass> passes() {
		return this.passes;
	}

	/**
	 * Runs passes in add order, without Minecraft's dependency ordering.
	 */
	public void execute() {
		for (FramePass pass : this.passes)
			pass.execute();
	}
}
