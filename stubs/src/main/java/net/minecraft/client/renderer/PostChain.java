// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class PostChain {
	private final Identifier id;
	private final Set<Identifier> externalTargets;
	private final Map<Identifier, RenderTarget> persistentTargets = new HashMap<>();

	public PostChain(Identifier id, Set<Identifier> externalTargets) {
		this.id = id;
		this.externalTargets = externalTargets;
	}

	public Identifier id() {
		return this.id;
	}
}
