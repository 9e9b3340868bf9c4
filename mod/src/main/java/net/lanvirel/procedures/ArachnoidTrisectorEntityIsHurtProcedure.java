/*
 * Sets the synced primed flag on an arachnoid trisector and ignores a null entity or any other
 * type.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.minecraft.world.entity.Entity;

public class ArachnoidTrisectorEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof ArachnoidTrisectorEntity _datEntSetB)
			_datEntSetB.getEntityData().set(ArachnoidTrisectorEntity.DATA_primed, true);
	}
}
