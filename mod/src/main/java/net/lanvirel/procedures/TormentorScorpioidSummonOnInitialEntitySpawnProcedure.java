/*
 * Runs once when a scorpioid summon first spawns and sets its synced flee flag to false. Null
 * entities and other entity types are left unchanged.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TormentorScorpioidSummonOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Every summon starts on the attack.
		if (entity instanceof TormentorScorpioidSummonEntity _datEntSetL)
			_datEntSetL.getEntityData().set(TormentorScorpioidSummonEntity.DATA_flee_mode, false);
	}
}
