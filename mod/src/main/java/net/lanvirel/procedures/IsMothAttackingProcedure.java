package net.lanvirel.procedures;

import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class IsMothAttackingProcedure {
	// Returns true when the entity is a moth dweller without a current target
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// Stays false for any entity that is not a SpiderMothDwellerEntity.
		boolean notattacking = false;
		if (entity instanceof SpiderMothDwellerEntity) {
			// A non-Mob is treated like a null target and yields true.
			if (((entity instanceof Mob _mt ? _mt.getTarget() : null) == null)) {
				notattacking = true;
			} else {
				notattacking = false;
			}
		}
		return notattacking;
	}
}
