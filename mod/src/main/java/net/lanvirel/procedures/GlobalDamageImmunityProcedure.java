/*
 * Derives a damage figure from the target's max health, the source's max health and the incoming
 * amount, clamped to 10..80 and rounded. A null source counts as 500 and a null target as 100; a
 * non-living entity counts as -1.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class GlobalDamageImmunityProcedure {
	public static double execute(Entity entity, Entity sourceentity, double damageamount) {
		double no_source = 0;
		double no_target = 0;
		// A source with lanvirel_damage_cap_immunity above zero gives a result of 0.
		if (((sourceentity != null ? sourceentity.getPersistentData().getDoubleOr("lanvirel_damage_cap_immunity", 0) : 0) > 0)) {
			return 0;
		} else {
			if (sourceentity != null) {
				no_source = (sourceentity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1);
			} else {
				no_source = 500;
			}
			if (entity != null) {
				no_target = (entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1);
			} else {
				no_target = 100;
			}
			// For example, target 20, source 20 and amount 10 give (20 + 50 + 10) / 40 = 2, which
			// is raised to the floor of 10.
			return Math.round(Math.max(10, Math.min(80, (no_target + no_source * 2.5 + damageamount) / 40)));
		}
	}
}
