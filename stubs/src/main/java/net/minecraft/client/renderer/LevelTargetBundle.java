// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;

import java.util.Set;

import net.minecraft.resources.Identifier;

public class LevelTargetBundle {
	public static final Identifier MAIN_TARGET_ID = Identifier.withDefaultNamespace("main");
	public static final Set<Identifier> MAIN_TARGETS = Set.of(MAIN_TARGET_ID);
	public ResourceHandle<RenderTarget> main;
}
