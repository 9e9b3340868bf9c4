/*
 * When a decimator entity is hurt, sets its synced primed flag to true; other entity types are
 * left unchanged.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.minecraft.world.entity.Entity;

public class DiabolosDecimatorEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof DiabolosDecimatorEntity _datEntSetB)
			_datEntSetB.getEntityData().set(DiabolosDecimatorEntity.DATA_primed, true);
	}
}
