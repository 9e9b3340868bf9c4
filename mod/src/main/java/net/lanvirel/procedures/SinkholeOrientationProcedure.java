/*
 * Returns a fixed vector whose x is 90 degrees converted to radians (π/2), with y and z zero.
 */
package net.lanvirel.procedures;

import net.minecraft.world.phys.Vec3;

public class SinkholeOrientationProcedure {
	public static Vec3 execute() {
		return new Vec3((90 * Math.PI / 180), 0, 0);
	}
}
