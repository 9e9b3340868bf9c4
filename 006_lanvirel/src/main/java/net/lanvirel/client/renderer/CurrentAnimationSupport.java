/*
 * Gives the name of the animation that a named GeckoLib controller is playing on an entity in the
 * client's current level. It returns an empty string for null input, a level mismatch, a
 * non-GeckoLib entity, a missing or stopped controller, or no current animation.
 */
package net.lanvirel.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;

public final class CurrentAnimationSupport {
	private CurrentAnimationSupport() {
	}

	public static String animation(Entity entity, String controllerName) {
		Minecraft minecraft = Minecraft.m_91087_();
		// Requires m_18695_() to be true and the entity to live in f_91073_.
		if (entity == null || controllerName == null || !minecraft.m_18695_() || minecraft.f_91073_ == null || entity.m_9236_() != minecraft.f_91073_)
			return "";
		if (!(entity instanceof GeoEntity geo))
			return "";
		// The manager is looked up by the entity's m_19879_ id.
		var manager = geo.getAnimatableInstanceCache().getManagerForId(entity.m_19879_());
		// The controller name is trimmed before the lookup.
		AnimationController<GeoAnimatable> controller = (AnimationController) manager.getAnimationControllers().get(controllerName.trim());
		if (controller == null || controller.getAnimationState() == AnimationController.State.STOPPED)
			return "";
		AnimationProcessor.QueuedAnimation current = controller.getCurrentAnimation();
		return current == null ? "" : current.animation().name();
	}
}
