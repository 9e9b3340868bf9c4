/*
 * Halves the persisted floatingsequence value, rounds it and returns the remainder mod 2; for
 * example, 6 gives round(3) = 3, which returns 1.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class AscendantAnimProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return Math.round((entity.getPersistentData().getDoubleOr("floatingsequence", 0)) / 2) % 2;
	}
}
