/*
 * Returns a constant scale of 1 and never reads the world argument.
 */
package net.lanvirel.procedures;

import net.minecraft.world.level.LevelAccessor;

public class ArachnoidShadowScaleProcedure {
	public static double execute(LevelAccessor world) {
		// Shadow clones are drawn at the size of the body they copy.
		return 1;
	}
}
