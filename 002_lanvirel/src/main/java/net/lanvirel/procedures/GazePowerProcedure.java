/*
 * Fires the gaze power when it is unlocked and its cooldown is zero or less. It then sets the
 * cooldown to 800, flags the variables and puts a 200-tick item cooldown on the primordial gaze
 * item. A locked power or one still cooling down only sends an overlay message to a server player.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GazePowerProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_unlocked) {
			if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_cooldown > 0) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("\u00A7cCannot use ability, it is still cooling down"), true);
			} else {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.gaze_power_cooldown = 800;
					// markSyncDirty is called after the write so that the new cooldown of 800 is
					// flagged for syncing.
					_vars.markSyncDirty();
				}
				if (entity instanceof Player _player)
					_player.getCooldowns().addCooldown(new ItemStack(LanvirelModItems.PRIMORDIAL_GAZE), 200);
			}
			// Runs whether or not the power fired, and resets containerMenu to the player's own
			// inventory menu. The inner check always matches here, so null is never assigned.
			if (entity instanceof Player _plr)
				_plr.containerMenu = (entity instanceof Player _plr2 ? _plr2.inventoryMenu : null);
		} else {
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal("\u00A7cCannot use ability - unlocks from primordial gaze item"), true);
		}
	}
}
