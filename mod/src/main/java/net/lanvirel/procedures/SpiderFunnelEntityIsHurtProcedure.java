/*
 * When hurt, turns on the funnel spider's sprint flag. Its tick procedure later sets the flag from
 * its target again.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SpiderFunnelEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// A hit rouses the spider at once (sprinting selects the aggressive animation).
		entity.setSprinting(true);
	}
}
