/*
 * Returns 0, 1 or 2. Mth.nextInt includes both bounds, and each call draws from a newly created
 * RandomSource.
 */
package net.lanvirel.procedures;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class RandomReturnProcedure {
	public static double execute() {
		return Mth.nextInt(RandomSource.create(), 0, 2);
	}
}
