/*
 * Reports whether an entity is climbing; non-living entities, and null, count as not climbing.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ClimbingSupport {
	private ClimbingSupport() {
	}

	public static boolean isClimbing(Entity entity) {
		return entity instanceof LivingEntity living && living.onClimbable();
	}
}
