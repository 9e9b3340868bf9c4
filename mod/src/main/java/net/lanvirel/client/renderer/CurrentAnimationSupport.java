/*
 * Looks up a named controller on a GeckoLib entity's animation manager and reports the playing
 * animation's name, returning an empty string at each step that can fail.
 */
package net.lanvirel.client.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Reads the name of the animation a GeckoLib controller is currently playing,
 * or an empty string when nothing is playing.
 */
public final class CurrentAnimationSupport {
	private CurrentAnimationSupport() {
	}

	public static String animation(Entity entity, String controllerName) {
		Minecraft minecraft = Minecraft.getInstance();
		// Returns an empty string off the client thread, with no level loaded, or for an entity
		// from another level, so callers never need a null check.
		if (entity == null || controllerName == null || !minecraft.isSameThread() || minecraft.level == null || entity.level() != minecraft.level)
			return "";
		if (!(entity instanceof GeoEntity geo))
			return "";
		// The manager is found by entity id, and the name is trimmed first, so " walk " finds a
		// controller registered as "walk".
		AnimationController<GeoAnimatable> controller = (AnimationController) geo.getAnimatableInstanceCache()
				.getManagerForId(entity.getId()).getAnimationControllers().get(controllerName.trim());
		// A stopped controller counts as playing nothing even if it still holds an animation
		// point.
		if (controller == null || controller.getPlayState() == PlayState.STOP)
			return "";
		AnimationPoint current = controller.getCurrentAnimationPoint();
		return current == null ? "" : current.animation().name();
	}

}
