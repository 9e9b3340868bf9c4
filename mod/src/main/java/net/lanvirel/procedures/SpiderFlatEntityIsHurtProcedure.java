/*
 * When hurt, clears the synced DATA_sit flag of a SpiderFlatEntity and leaves other entity types
 * alone. Clearing a flag that is already false changes nothing.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderFlatEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderFlatEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// A hit makes a sitting spider stand up.
		if (entity instanceof SpiderFlatEntity _datEntSetL)
			_datEntSetL.getEntityData().set(SpiderFlatEntity.DATA_sit, false);
	}
}
