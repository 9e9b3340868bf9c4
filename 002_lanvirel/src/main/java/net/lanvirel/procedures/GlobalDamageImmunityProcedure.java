/*
 * Computes a damage value from the target's max health, 2.5 times the source's max health, and the
 * incoming amount, all divided by 40. The result is clamped to 10..80 and rounded.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class GlobalDamageImmunityProcedure {
	public static double execute(Entity entity, Entity sourceentity, double damageamount) {
		double no_source = 0;
		double no_target = 0;
		// Any source with a positive "lanvirel_damage_cap_immunity" makes the result 0.
		if (!(sourceentity == null || ExtraFabricData.data(sourceentity).getDoubleOr("lanvirel_damage_cap_immunity", 0) <= 0)) {
			return 0;
		}
		if (sourceentity != null) {
			// A non-living source counts as -1 and a missing source counts as 500; a missing
			// target below counts as 100.
			no_source = sourceentity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1;
		} else {
			no_source = 500;
		}
		if (entity != null) {
			no_target = entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1;
		} else {
			no_target = 100;
		}
		// For example, target max 20, source max 20 and damage 5 give (20+50+5)/40 = 1.875, which
		// is raised to the floor of 10.
		return Math.round(Math.max(10, Math.min(80, (no_target + no_source * 2.5 + damageamount) / 40)));
	}
}
