/*
 * Returns true when the entity is a Mob whose current target exists and is not a Player.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class PlayerRangeProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// Non-mob entities give a null target here, so they yield false.
		return ((entity instanceof Mob _mobEnt0 ? _mobEnt0.getTarget() : null) != null)
				&& !(((entity instanceof Mob _mobEnt1 ? _mobEnt1.getTarget() : null)) instanceof Player);
	}
}
