/*
 * Sets the synced primed flag on a hurt voidlasher entity. Nothing here clears it, and other
 * entity types are ignored.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.minecraft.world.entity.Entity;

public class VoidlasherHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// A hit primes the voidlasher for its next attack.
		if (entity instanceof SpiderMothDwellerEntity _datEntSetL)
			_datEntSetL.getEntityData().set(SpiderMothDwellerEntity.DATA_primed, true);
	}
}
