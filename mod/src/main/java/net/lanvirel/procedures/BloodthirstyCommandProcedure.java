/*
 * Handles a command that grants or revokes the blood power flag on each player matched by the
 * "players" argument, with the "enabled" boolean choosing which. It then tells a server-player
 * source what happened.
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

public class BloodthirstyCommandProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (entity == null)
			return;
		boolean foundplayers = false;
		foundplayers = false;
		try {
			// Each matched entity's attached player-variable data is updated, and markSyncDirty is
			// called after the write. The value is assigned rather than toggled, so repeating the
			// command with the same value changes nothing.
			for (Entity entityiterator : EntityArgument.getEntities(arguments, "players")) {
				foundplayers = true;
				if (BoolArgumentType.getBool(arguments, "enabled")) {
					{
						LanvirelModVariables.PlayerVariables vars = entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES);
						vars.blood_power_unlocked = true;
						vars.markSyncDirty();
					}
				} else {
					{
						LanvirelModVariables.PlayerVariables vars = entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES);
						vars.blood_power_unlocked = false;
						vars.markSyncDirty();
					}
				}
			}
		} catch (CommandSyntaxException e) {
			e.printStackTrace();
		}
		// The feedback goes only to a ServerPlayer source and only when at least one entity
		// matched.
		if (foundplayers == true) {
			if (BoolArgumentType.getBool(arguments, "enabled")) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("§aBloodthirsty power enabled for selected players"), false);
			} else {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("§cBloodthirsty power disabled for selected players"), false);
			}
		}
	}
}
