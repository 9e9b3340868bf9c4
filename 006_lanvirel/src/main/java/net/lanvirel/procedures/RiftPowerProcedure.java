/*
 * Triggers the rift power for an entity that has it unlocked. If the cooldown is still positive,
 * it shows a red action-bar message instead of resetting it.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class RiftPowerProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES).orElseGet(LanvirelModVariables.PlayerVariables::new)).rift_power_unlocked) {
			// Any positive cooldown blocks use; the message is sent only where m_5661_ is called
			// on a player whose level has m_5776_ false.
			if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES).orElseGet(LanvirelModVariables.PlayerVariables::new)).rift_power_cooldown > 0) {
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("§cCannot use ability, it is still cooling down"), true);
			} else {
				{
					// Uses orElse(null) rather than a fresh default, so a missing capability
					// simply skips the reset.
					LanvirelModVariables.PlayerVariables _vars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES).orElse(null);
					if (_vars != null) {
						// Restarts the cooldown at 1000; markSyncDirty flags the change so the
						// capability data can be synchronised.
						_vars.rift_power_cooldown = 1000;
						_vars.markSyncDirty();
					}
				}
			}
			// Reached whenever the power is unlocked, whether or not the cooldown blocked its use.
			if (entity instanceof Player _player)
				_player.m_6915_();
		} else {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("§cCannot use ability - unlocks from spatial rift item"), true);
		}
	}
}
