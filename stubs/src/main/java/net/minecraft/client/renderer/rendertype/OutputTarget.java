// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

public enum OutputTarget {
	MAIN_TARGET,
	ITEM_ENTITY_TARGET;

	public RenderTarget getRenderTarget() {
		return Minecraft.getInstance().getMainRenderTarget();
	}
}
