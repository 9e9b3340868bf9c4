package net.lanvirel.client.renderer;

import net.minecraft.world.entity.Entity;

/** GeckoLib models that apply the shared bone-pose overrides for an entity. */
public interface BonePoseModel {
	/**
	 * Called with the entity whose overrides are to be applied to this model's bones.
	 */
	void geckoRendererApplyPose(Entity entity);
}
