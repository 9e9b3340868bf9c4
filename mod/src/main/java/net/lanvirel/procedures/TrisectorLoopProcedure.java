/*
 * Reports true only for an arachnoid trisector whose synced DATA_current_final equals 4.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.minecraft.world.entity.Entity;

public class TrisectorLoopProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// Any other entity type reads as 0 and so yields false.
		return (entity instanceof ArachnoidTrisectorEntity _datEntI ? _datEntI.getEntityData().get(ArachnoidTrisectorEntity.DATA_current_final) : 0) == 4;
	}
}
