/*
 * Handles a command that grants or revokes all five power-unlock flags on each target player. The
 * "players" entity argument supplies the targets, and the "enabled" boolean chooses whether the
 * flags are set or cleared. Afterwards the command source is told the outcome, but only when it is
 * a server player.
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

public class AllCommandProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments, Entity entity) {
		if (entity == null)
			return;
		boolean foundplayers = false;
		foundplayers = false;
		try {
			// Each target's attached player-variable data is written directly, and markSyncDirty
			// is called once after all five flags change. Because the values are simply assigned,
			// running the command twice with the same "enabled" value leaves the same result.
			for (Entity entityiterator : EntityArgument.getEntities(arguments, "players")) {
				foundplayers = true;
				if (BoolArgumentType.getBool(arguments, "enabled")) {
					{
						LanvirelModVariables.PlayerVariables vars = entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES);
						vars.shield_power_unlocked = true;
						vars.slam_power_unlocked = true;
						vars.rift_power_unlocked = true;
						vars.blood_power_unlocked = true;
						vars.gaze_power_unlocked = true;
						vars.markSyncDirty();
					}
				} else {
					{
						LanvirelModVariables.PlayerVariables vars = entityiterator.getData(LanvirelModVariables.PLAYER_VARIABLES);
						vars.gaze_power_unlocked = false;
						vars.shield_power_unlocked = false;
						vars.slam_power_unlocked = false;
						vars.rift_power_unlocked = false;
						vars.blood_power_unlocked = false;
						vars.markSyncDirty();
					}
				}
			}
		} catch (CommandSyntaxException e) {
			e.printStackTrace();
		}
		// Feedback is skipped when no entity matched or when the source is not a ServerPlayer, for
		// example a command run from a console.
		if (foundplayers == true) {
			if (BoolArgumentType.getBool(arguments, "enabled")) {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("§aAll powers unlocked for selected players"), false);
			} else {
				if (entity instanceof ServerPlayer _player)
					_player.sendSystemMessage(Component.literal("§cAll powers disabled for selected players"), false);
			}
		}
	}
}
