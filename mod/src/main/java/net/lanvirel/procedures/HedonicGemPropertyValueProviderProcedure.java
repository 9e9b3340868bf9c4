/*
 * Returns 2 when a fresh random draw from 1 to 3 inclusive lands on 2, about one call in three,
 * and 0 otherwise.
 */
package net.lanvirel.procedures;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class HedonicGemPropertyValueProviderProcedure {
	public static double execute() {
		if (Mth.nextInt(RandomSource.create(), 1, 3) == 2) {
			return 2;
		}
		return 0;
	}
}
