// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.ResourceHandle;

import java.util.ArrayList;
import java.util.List;

public class FramePass {
	private final String name;
	private final List<Runnable> tasks = new ArrayList<>();

	public FramePass(String name) {
		this.name = name;
	}

	public String name() {
		return this.name;
	}

	public <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle) {
		return new ResourceHandle<>(handle.get());
	}

	public void executes(Runnable task) {
		this.tasks.add(task);
	}

	public void execute() {
		for (Runnable task : this.tasks)
			task.run();
	}
}
