/*
 * Shrinks from 12 by a quarter per age unit, with 0 as the floor. For example, age 8 gives 10.
 */
package net.lanvirel.procedures;

public class ParticleShrinkProcedure {
	public static double execute(double age) {
		// Ages of 48 or more clamp to 0 rather than going negative.
		return Math.max(0, 12 - age / 4);
	}
}
