/*
 * Checks that the tormentor's ServerBossEvent lists exactly the players within range of the boss.
 * The list is brought up to date on each server tick: it drops the player at 500 blocks, takes
 * them back near the boss, and empties once the boss is discarded. The bar is read by reflection
 * on the private field bossInfo.
 */
package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

import org.junit.jupiter.api.Test;

class BossBarTrackingTest {
	static final Object START = LanvirelStart.LOADER;

	@Test
	void theTormentorsBossBarGoesToThePlayersWhoSeeIt() throws ReflectiveOperationException {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.player(server, level);
		player.setPos(0, 64, 0);
		// Invulnerability keeps the boss from killing the player, which would empty the list for a
		// reason other than range.
		player.getAbilities().invulnerable = true;
		TORMENTOREntity boss = LanvirelModEntities.TORMENTOR.get().spawn(level, new BlockPos(10, 64, 0), EntitySpawnReason.COMMAND);
		server.tick();
		assertEquals(List.of(player), bossBar(boss).getPlayers());

		// out of range the player no longer sees the boss; back in range it does again, until the boss is gone
		player.teleportTo(500, 64, 0);
		server.tick();
		assertEquals(List.of(), bossBar(boss).getPlayers());
		player.teleportTo(0, 64, 0);
		server.tick();
		assertEquals(List.of(player), bossBar(boss).getPlayers());
		boss.discard();
		server.tick();
		assertEquals(List.of(), bossBar(boss).getPlayers());
	}

	/**
	 * bossInfo is private, so it is read by reflection. If the field is renamed, getDeclaredField
	 * throws NoSuchFieldException, and the test reports it through its throws clause.
	 */
	private static ServerBossEvent bossBar(TORMENTOREntity boss) throws ReflectiveOperationException {
		var field = TORMENTOREntity.class.getDeclaredField("bossInfo");
		field.setAccessible(true);
		return (ServerBossEvent) field.get(boss);
	}
}
