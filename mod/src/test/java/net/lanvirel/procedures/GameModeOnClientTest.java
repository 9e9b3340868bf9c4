/*
 * Tests that the client-side flight procedure follows the game mode the server holds for the
 * player. The player is connected to the test client and placed, and two persistent flags are set
 * on the local player. After each client tick the test counts HeavyRedSmokeParticle instances in
 * the particle engine.
 */
package net.lanvirel.procedures;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.client.particle.HeavyRedSmokeParticle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GameModeOnClientTest {
	static final Object START = LanvirelStart.LOADER;
	private final Minecraft client = Minecraft.getInstance();

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	private long smoke() {
		return client.particleEngine.getParticles().stream().filter(HeavyRedSmokeParticle.class::isInstance).count();
	}

	@Test
	void theClientsFlightTurnsOffWhileItsServerHasThePlayerInCreative() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		// saved in creative, the player logs in with the client
		player.setGameMode(GameType.CREATIVE);
		player.setPos(0, 100, 0);
		// The client is connected before placeNewPlayer, so it receives the creative mode at
		// login.
		LocalPlayer local = LanvirelStart.connect(player);
		server.getPlayerList().placeNewPlayer(player);
		local.getPersistentData().putDouble("allow_floatingsequence", 40);
		local.getPersistentData().putBoolean("abflymode", true);
		long before = smoke();
		client.tick();
		// getBooleanOr defaults to true here, so false means the tick wrote the flag as false.
		assertFalse(local.getPersistentData().getBooleanOr("abflymode", true));
		// No smoke appears while the server holds the player in creative.
		assertEquals(before, smoke());
		// an operator's /gamemode survival reaches the server; the client's flight smokes again
		LanvirelStart.onNextTick(server, () -> player.setGameMode(GameType.SURVIVAL));
		// The flag is set again so the next tick, after the change to survival, makes the flight
		// smoke once.
		local.getPersistentData().putBoolean("abflymode", true);
		client.tick();
		assertEquals(before + 1, smoke());
	}
}
