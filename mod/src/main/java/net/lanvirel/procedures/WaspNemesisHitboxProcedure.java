/*
 * Turns the wasp's synced size into a hitbox scale by dividing by 15, two thirds of the model
 * scale.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.WaspNemesisEntity;
import net.minecraft.world.entity.Entity;

public class WaspNemesisHitboxProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// The hitbox grows more slowly than the model: a size of 18 gives 1.2.
		return (entity instanceof WaspNemesisEntity _datEntI ? _datEntI.getEntityData().get(WaspNemesisEntity.DATA_size) : 0) / 15.0;
	}
}
