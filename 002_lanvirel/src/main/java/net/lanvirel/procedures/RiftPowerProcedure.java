/*
 * Handles a use of the rift power. If the power is locked or still cooling down, a server player
 * only gets a red action-bar message. If it is unlocked and ready, rift_power_cooldown restarts at
 * 1000.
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
		if ((entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked) == true) {
			if ((entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).rift_power_cooldown) > 0) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("\u00A7cCannot use ability, it is still cooling down"), (true));
			} else {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.rift_power_cooldown = (double) 1000;
					_vars.markSyncDirty();
				}
			}
			// This runs whether or not the cooldown blocked the use. It sets containerMenu back to
			// the player's own inventory menu.
			if (entity instanceof Player _player)
				_player.containerMenu = _player.inventoryMenu;
		} else {
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal("\u00A7cCannot use ability - unlocks from spatial rift item"), (true));
		}
	}
}
