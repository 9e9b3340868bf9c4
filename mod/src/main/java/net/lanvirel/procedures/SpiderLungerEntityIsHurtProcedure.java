/*
 * When hurt, sets the lunger's synced DATA_attack_trigger_time to zero and leaves other entity
 * types alone. A null entity returns at once.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderLungerEntity;
import net.minecraft.world.entity.Entity;

public class SpiderLungerEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// A hit readies the lunger to strike back at once.
		if (entity instanceof SpiderLungerEntity _datEntSetI)
			_datEntSetI.getEntityData().set(SpiderLungerEntity.DATA_attack_trigger_time, 0);
	}
}
