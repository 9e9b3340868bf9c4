/*
 * Seeds the moth's synced larva-call limit with 3 at first spawn;
 * SpiderMothDwellerEntityIsHurtProcedure spends it one call at a time and stops at 0.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMothEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderMothDwellerOnInitialEntitySpawnProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The dweller can call up to 3 larvae over its life.
		if (entity instanceof SpiderMothEntity _datEntSetI)
			_datEntSetI.getEntityData().set(SpiderMothEntity.DATA_moth_limit, 3);
	}
}
