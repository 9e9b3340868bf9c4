/*
 * At first spawn, the hitbox entity is made invisible; none of these procedures makes it visible
 * again.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class TormentorHitboxOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The hitbox is never drawn.
		entity.setInvisible(true);
	}
}
