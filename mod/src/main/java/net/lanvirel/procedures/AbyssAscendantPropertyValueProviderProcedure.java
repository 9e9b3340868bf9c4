/*
 * Reduces an entity's allow_floatingsequence persistent value to a 0/1 flag. A value of 0.5 gives
 * 1, while a null entity or a missing, zero or negative value gives 0.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class AbyssAscendantPropertyValueProviderProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		// 1 while the holder's floating sequence is allowed, which GameModeDetectorPart2Procedure
		// keeps set while the ascendant is powered up.
		return entity.getPersistentData().getDoubleOr("allow_floatingsequence", 0) > 0 ? 1 : 0;
	}
}
