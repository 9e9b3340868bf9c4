/*
 * Turns the slam_power_unlocked flag on or off for each player matched by the "players" argument,
 * following the "enabled" boolean argument, and marks each changed record for syncing. It then
 * sends the colored result text to the calling entity. If resolving the targets throws
 * CommandSyntaxException, the stack trace is printed and no message is sent.
 */
package net.lanvirel.procedures;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class SeismicCommandProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (entity == null)
			return;
		// Set only inside the target loop, so the confirmation stays silent when the selection is
		// empty or the lookup failed.
		boolean foundplayers = false;
		foundplayers = false;
		try {
			for (Entity entityiterator : EntityArgument.m_91461_(arguments, "players")) {
				foundplayers = true;
				// "enabled" is read again for every target. The two branches differ only in the
				// value they write.
				if (BoolArgumentType.getBool(arguments, "enabled")) {
					{
						LanvirelModVariables.PlayerVariables _vars = entityiterator
								.getCapability(LanvirelModVariables.PLAYER_VARIABLES)
								.orElse(null);
						// A target without the capability yields null and is skipped.
						// markSyncDirty runs only after a write, so only changed records are
						// flagged.
						if (_vars != null) {
							_vars.slam_power_unlocked = true;
							_vars.markSyncDirty();
						}
					}
				} else {
					{
						LanvirelModVariables.PlayerVariables _vars = entityiterator
								.getCapability(LanvirelModVariables.PLAYER_VARIABLES)
								.orElse(null);
						if (_vars != null) {
							_vars.slam_power_unlocked = false;
							_vars.markSyncDirty();
						}
					}
				}
			}
		} catch (CommandSyntaxException e) {
			e.printStackTrace();
		}
		if (foundplayers) {
			if (BoolArgumentType.getBool(arguments, "enabled")) {
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("\u00A7aSeismic power enabled for selected players"), false);
			} else {
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("\u00A7cSeismic power disabled for selected players"), false);
			}
		}
	}
}
