// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderType;

// what the frame's renderers submit; drawing does nothing here, so nothing submitted is kept
public class SubmitNodeStorage implements SubmitNodeCollector {
	@Override
	public OrderedSubmitNodeCollector order(int order) {
		// Every order gives back this same collector, while Minecraft keeps a separate collection
		// for each order.
		return this;
	}

	@Override
	public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
	}
}
