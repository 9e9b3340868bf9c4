/*
 * Backs a command that sets or clears the slam power unlock flag on each player matched by the
 * players argument, following the enabled boolean argument. Each change is marked for sync. If at
 * least one player was matched, a player running the command gets a green or red confirmation. A
 * non-player source gets no message.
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

public class SeismicCommandProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (entity == null)
			return;
		boolean foundplayers = false;
		foundplayers = false;
		try {
			// If resolving the selector throws, the stack trace is printed and foundplayers stays
			// false, so no message follows.
			for (Entity entityiterator : EntityArgument.getEntities(arguments, "players")) {
				foundplayers = true;
				if (BoolArgumentType.getBool(arguments, "enabled")) {
					((LanvirelModVariables.PlayerVariables) entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES)).slam_power_unlocked = true;
					((LanvirelModVariables.PlayerVariables) entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES)).markSyncDirty();
				} else {
					((LanvirelModVariables.PlayerVariables) entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES)).slam_power_unlocked = false;
					((LanvirelModVariables.PlayerVariables) entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES)).markSyncDirty();
				}
			}
		} catch (CommandSyntaxException e) {
			e.printStackTrace();
		}
		// An empty selection ends silently with no message.
		if (foundplayers == true) {
			if (BoolArgumentType.getBool(arguments, "enabled")) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal(("\u00A7aSeismic power enabled for selected players")), false);
			} else {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal(("\u00A7cSeismic power disabled for selected players")), false);
			}
		}
	}
}
