/*
 * Checks that the gaze, rift and swarm cooldown text procedures turn a cooldown into a ten-symbol
 * bar. check writes each cooldown from a table through the given setter and compares the text with
 * the expected number of filled symbols. A null entity must give an empty string.
 */
package net.lanvirel.procedures;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.ObjDoubleConsumer;

import net.lanvirel.LanvirelStart;
import net.lanvirel.network.LanvirelModVariables;
import net.lanvirel.network.LanvirelModVariables.PlayerVariables;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

class CooldownTextProceduresTest {
	static final Object START = LanvirelStart.LOADER;

	private static String bar(int filled) {
		// bar(7) gives seven filled symbols followed by three empty ones.
		return "⚫".repeat(filled) + "⚪".repeat(10 - filled);
	}

	private static void check(java.util.function.Function<Entity, String> text, ObjDoubleConsumer<PlayerVariables> cooldown) {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		// Steps are uneven: below 1 all ten are filled, 1 to 59.9 gives nine, 60 to 99 gives
		// eight, and then one fewer at each hundred from 100 to 700. The bar is empty from 790 on,
		// e.g. 789 still shows one.
		double[] at = { 0, 0.99, 1, 59.9, 60, 99, 100, 199, 200, 299, 300, 399, 400, 499, 500, 599, 600, 699, 700, 789, 790, 1000 };
		int[] filled = { 10, 10, 9, 9, 8, 8, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0 };
		for (int i = 0; i < at.length; i++) {
			cooldown.accept(player.getData(LanvirelModVariables.PLAYER_VARIABLES), at[i]);
			assertEquals(bar(filled[i]), text.apply(player), "cooldown " + at[i]);
		}
		assertEquals("", text.apply(null));
	}

	@Test
	void cooldownBarsFillInUnevenSteps() {
		check(GazeCooldownTextProcedure::execute, (v, c) -> v.gaze_power_cooldown = c);
		check(RiftCooldownTextProcedure::execute, (v, c) -> v.rift_power_cooldown = c);
		check(SwarmCooldownTextProcedure::execute, (v, c) -> v.blood_power_cooldown = c);
	}
}
