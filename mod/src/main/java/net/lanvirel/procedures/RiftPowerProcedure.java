/*
 * Handles a use of the rift power. If rift_power_unlocked is false, it only sends a server player
 * an overlay message. If the power is unlocked and the cooldown is zero or less, it starts the
 * cooldown; otherwise it warns that the cooldown is still running.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class RiftPowerProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked) {
			if (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown > 0) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("\u00A7cCannot use ability, it is still cooling down"), true);
			} else {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					// RiftCooldownTextProcedure reads this value, and 1000 is above its 790 bound,
					// so the bar starts fully in the 26AA symbol.
					_vars.rift_power_cooldown = 1000;
					_vars.markSyncDirty();
				}
			}
			// Once the power is unlocked, any Player's open container is closed, whether or not
			// the cooldown allowed use.
			if (entity instanceof Player _player)
				_player.closeContainer();
		} else {
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal("\u00A7cCannot use ability - unlocks from spatial rift item"), true);
		}
	}
}
