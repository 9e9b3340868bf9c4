/*
 * On each tick the entity spends in water, its air supply is reset to the maximum; out of water,
 * air is left alone.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderLurkerOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The sea spider lurks under water and never runs out of air there.
		if (entity.isInWater())
			entity.setAirSupply(entity.getMaxAirSupply());
	}
}
