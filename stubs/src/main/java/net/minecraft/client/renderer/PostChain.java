// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class PostChain {
	private final Map<Identifier, RenderTarget> persistentTargets = new HashMap<>();
}
