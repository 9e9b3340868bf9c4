/*
 * Handles a command that sets gaze_power_unlocked on every entity chosen by the "players"
 * argument. The value comes from the "enabled" boolean argument. Each changed attachment has
 * markSyncDirty called on it. Afterwards, if at least one target was processed, a coloured
 * confirmation goes to the executing entity.
 */
package net.lanvirel.procedures;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PrimordialCommandProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (entity == null)
			return;
		// foundplayers stays false if resolving the selector throws. In that case no confirmation
		// message is sent.
		boolean foundplayers = false;
		foundplayers = false;
		try {
			// Each target's attachment is written separately. Both branches below differ only in
			// the value they store.
			for (Entity entityiterator : EntityArgument.getEntities(arguments, "players")) {
				foundplayers = true;
				if (BoolArgumentType.getBool(arguments, "enabled")) {
					{
						LanvirelModVariables.PlayerVariables _vars = entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.gaze_power_unlocked = true;
						_vars.markSyncDirty();
					}
				} else {
					{
						LanvirelModVariables.PlayerVariables _vars = entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.gaze_power_unlocked = false;
						_vars.markSyncDirty();
					}
				}
			}
		} catch (CommandSyntaxException e) {
			// Failures are only printed. The command still runs to its end without feedback.
			e.printStackTrace();
		}
		if (foundplayers) {
			// "enabled" is read again here, so the message matches the value that was written.
			if (BoolArgumentType.getBool(arguments, "enabled")) {
				// Only a ServerPlayer source receives the message. Console or other non-player
				// sources get nothing.
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal(("\u00A7aGaze power enabled for selected players")), false);
			} else {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal(("\u00A7cGaze power disabled for selected players")), false);
			}
		}
	}
}
