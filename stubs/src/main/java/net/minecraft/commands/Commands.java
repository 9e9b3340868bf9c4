// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionCheck;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The server's command tree, filled by RegisterCommandsEvent. Every command run is recorded in {@link #runs}; the
 * commands of the tree run, others fail with a message to the source as unknown commands, since the game's own
 * commands are not rebuilt here.
 */
public class Commands {
	public record Run(CommandSourceStack source, String command) {
	}

	// an op's rights of level 2 (gamemaster) or more
	public static final PermissionCheck LEVEL_GAMEMASTERS = permissions -> permissions instanceof LevelBasedPermissionSet level && level.compareTo(LevelBasedPermissionSet.GAMEMASTER) >= 0;

	public final List<Run> runs = new ArrayList<>();
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	/**
	 * As in the host, the mods add their commands when the server's command tree is made.
	 */
	public Commands() {
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
	}

	public static Predicate<CommandSourceStack> hasPermission(PermissionCheck check) {
		return source -> check.check(source.permissions());
	}

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	// the command runs on the server thread, as the server's commands do
	public void performPrefixedCommand(CommandSourceStack source, String command) {
		String line = command.startsWith("/") ? command.substring(1) : command;
		runs.add(new Run(source, line));
		source.getServer().runOnServerThread(() -> {
			try {
				dispatcher.execute(line, source);
			} catch (CommandSyntaxException e) {
				source.sendFailure(Component.literal(e.getMessage()));
			}
		});
	}
}
