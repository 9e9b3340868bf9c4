/*
 * On hurt, sets the entity to the sneaking state with a one-in-three chance.
 */
package net.lanvirel.procedures;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class CrabLarvaeEntityIsHurtProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// nextInt includes both bounds, so only the value 2 out of 1, 2 and 3 triggers it.
		if (Mth.nextInt(RandomSource.create(), 1, 3) == 2) {
			entity.setShiftKeyDown(true);
		}
	}
}
