/*
 * Returns a constant scale of 0.5 and takes no entity or world input.
 */
package net.lanvirel.procedures;

public class TinyTormentorProcedure {
	public static double execute() {
		// The lower tormentor tiers are drawn at half size.
		return 0.5;
	}
}
