/*
 * Marks a projectile that struck a block by setting block_impacted in its persistent data; null is
 * ignored.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class WebGrappleProjectileHitsBlockProcedure {
	public static void execute(Entity immediatesourceentity) {
		if (immediatesourceentity == null)
			return;
		immediatesourceentity.getPersistentData().putBoolean("block_impacted", true);
	}
}
