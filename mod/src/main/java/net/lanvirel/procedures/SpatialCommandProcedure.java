/*
 * Command handler that sets rift_power_unlocked on every entity matched by the "players" argument
 * to the value of the "enabled" argument, then reports back to the sender. Both branches write the
 * same field and differ only in the value.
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

public class SpatialCommandProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (entity == null)
			return;
		boolean foundplayers = false;
		foundplayers = false;
		try {
			// foundplayers turns true only inside the loop, so an empty selection produces no
			// message.
			for (Entity entityiterator : EntityArgument.getEntities(arguments, "players")) {
				foundplayers = true;
				if (BoolArgumentType.getBool(arguments, "enabled")) {
					{
						LanvirelModVariables.PlayerVariables _vars = entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.rift_power_unlocked = true;
						_vars.markSyncDirty();
					}
				} else {
					{
						LanvirelModVariables.PlayerVariables _vars = entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.rift_power_unlocked = false;
						_vars.markSyncDirty();
					}
				}
			}
		} catch (CommandSyntaxException e) {
			// If reading the arguments throws, the trace is printed and the loop stops;
			// foundplayers stays false when nothing had been processed, so no message follows.
			e.printStackTrace();
		}
		// Only a ServerPlayer sender gets a confirmation; other command sources receive nothing.
		if (foundplayers) {
			if (BoolArgumentType.getBool(arguments, "enabled")) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("§aSpatial power enabled for selected players"), false);
			} else {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("§cSpatial power disabled for selected players"), false);
			}
		}
	}
}
