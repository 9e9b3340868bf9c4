/*
 * Turns the persistent boolean uplev into a 0-or-1 value; a null entity or a missing key gives 0.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class AscendantFullPowerPropertyProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// 1 on the rising half of the floating sequence, flipped by GameModeDetectorPart2Procedure.
		return entity.getPersistentData().getBooleanOr("uplev", false) ? 1 : 0;
	}
}
