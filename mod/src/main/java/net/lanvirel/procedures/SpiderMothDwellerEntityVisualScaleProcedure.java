/*
 * Returns the render scale for a spider moth: 1.5 while its synced grow-attack flag is set,
 * otherwise 1, and 0 for a null entity.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMothEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderMothDwellerEntityVisualScaleProcedure {
	public static double execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return 0;
		// The moth swells while its grow attack is running.
		if (entity instanceof SpiderMothEntity _datEntL && _datEntL.getEntityData().get(SpiderMothEntity.DATA_growattack))
			return 1.5;
		// Entities that are not a SpiderMothEntity also fall through to 1.
		return 1;
	}
}
