/*
 * Exercises the lanvirel command and the player-variable sync. The command sets power flags in
 * each target's PLAYER_VARIABLES and messages its source, and a refused source changes nothing.
 * Changes reach the connected client after a server tick followed by a client tick. The power key
 * sets power_press on the client at once, and on the server one server tick later.
 */
package net.lanvirel.command;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModKeyMappings;
import net.lanvirel.network.LanvirelModVariables;
import net.lanvirel.network.LanvirelModVariables.PlayerVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;

import org.junit.jupiter.api.Test;

class LanvirelCommandCommandTest {
	static final Object START = LanvirelStart.LOADER;

	@Test
	void commandsUnlockPowersKeysPressThemAndVariablesSync() {
		MinecraftServer server = LanvirelStart.server();
		// The two players are in different dimensions, so @a must reach across both.
		ServerPlayer admin = LanvirelStart.player(server, server.overworld());
		ServerPlayer other = LanvirelStart.player(server, server.getLevel(Level.NETHER));

		server.getCommands().performPrefixedCommand(LanvirelStart.sourceOf(admin), "/lanvirel all @a true");
		for (ServerPlayer p : new ServerPlayer[] { admin, other }) {
			PlayerVariables vars = p.getData(LanvirelModVariables.PLAYER_VARIABLES);
			assertTrue(vars.shield_power_unlocked && vars.slam_power_unlocked && vars.rift_power_unlocked && vars.blood_power_unlocked && vars.gaze_power_unlocked);
		}
		assertEquals("§aAll powers unlocked for selected players", admin.messages.getLast().text().getString());
		// Only the command's source gets the confirmation; the targets receive no message.
		assertTrue(other.messages.isEmpty());
		// a player who is no op is refused the command
		server.getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL, other.position(), Vec2.ZERO, (ServerLevel) other.level(), LevelBasedPermissionSet.ALL, "other",
				Component.literal("other"), server, other), "lanvirel all " + admin.getName().getString() + " false");
		// The refused command would have cleared admin's flags, so gaze still being set shows it
		// did nothing.
		assertTrue(admin.getData(LanvirelModVariables.PLAYER_VARIABLES).gaze_power_unlocked);
		// The spatial subcommand changes only rift_power_unlocked, and only for the @s target, so
		// other keeps its flag.
		server.getCommands().performPrefixedCommand(LanvirelStart.sourceOf(admin), "lanvirel spatial @s false");
		assertFalse(admin.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked);
		assertTrue(other.getData(LanvirelModVariables.PLAYER_VARIABLES).rift_power_unlocked);
		assertEquals("§cSpatial power disabled for selected players", admin.messages.getLast().text().getString());

		// the changed variables go to their player's client at the end of the player's tick
		LocalPlayer local = LanvirelStart.connect(admin);
		try {
			// The server tick comes first so the changed variables are sent; the client tick then
			// applies them to the local copy.
			server.tick();
			Minecraft.getInstance().tick();
			PlayerVariables synced = local.getData(LanvirelModVariables.PLAYER_VARIABLES);
			assertTrue(synced.gaze_power_unlocked);
			assertFalse(synced.rift_power_unlocked);

			// the power key, once pressed, flags the press on the client and on the server
			LanvirelModKeyMappings.POWER_BIND.setDown(true);
			assertTrue(local.getData(LanvirelModVariables.PLAYER_VARIABLES).power_press);
			// The server copy lags behind until its next tick handles the press sent from the
			// client.
			assertFalse(admin.getData(LanvirelModVariables.PLAYER_VARIABLES).power_press);
			server.tick();
			assertTrue(admin.getData(LanvirelModVariables.PLAYER_VARIABLES).power_press);
		} finally {
			// Releasing the key in finally stops a held press from leaking into other tests.
			LanvirelModKeyMappings.POWER_BIND.setDown(false);
			LanvirelStart.disconnect();
		}
	}
}
