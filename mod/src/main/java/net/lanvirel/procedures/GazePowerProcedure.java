/*
 * Tries to fire the gaze power for an entity. If the unlocked flag is false, or the cooldown is
 * still above zero, it sends an overlay message to a server player. Otherwise it sets the cooldown
 * variable to 800 and puts a 200-tick item cooldown on the primordial gaze item.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class GazePowerProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_unlocked) {
			if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).gaze_power_cooldown > 0) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal(("\u00A7cCannot use ability, it is still cooling down")), true);
			} else {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.gaze_power_cooldown = 800;
					// Flags the changed variables for syncing, so the new 800 is sent out rather
					// than staying only in this copy.
					_vars.markSyncDirty();
				}
				// The 200-tick item cooldown is separate from, and shorter than, the 800 stored in
				// the player variable.
				if (entity instanceof Player _player)
					_player.getCooldowns().addCooldown(new ItemStack((ItemLike) LanvirelModItems.PRIMORDIAL_GAZE.get()), (200));
			}
			// Closes the open container after any attempt by an unlocked entity, whether or not
			// the power fired.
			if (entity instanceof Player _player)
				_player.closeContainer();
		} else {
			if (entity instanceof ServerPlayer _player)
				_player.sendSystemMessage(Component.literal(("\u00A7cCannot use ability - unlocks from primordial gaze item")), true);
		}
	}
}
