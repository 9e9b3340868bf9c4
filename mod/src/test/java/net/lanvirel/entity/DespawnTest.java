/*
 * Checks which mod mobs the despawn rules take away. After one server tick with the player 200
 * blocks off, the millipede marauder is gone from the level, while the giant enemy spider and the
 * spider lunger, spawned just as far off, stay. All three are spawned with NATURAL as the reason.
 */
package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

import org.junit.jupiter.api.Test;

class DespawnTest {
	static final Object START = LanvirelStart.LOADER;

	@Test
	void aMobFarFromThePlayerDespawnsUnlessTheModKeepsIt() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.player(server, level);
		// The player stands at the origin, so each mob is exactly 200 blocks away along a
		// different axis.
		player.setPos(0, 64, 0);
		// 200 blocks off: the millipede may be removed when far away, the giant enemy spider is persistent and the spider
		// lunger an animal, and they may not
		MillipedeMarauderEntity millipede = LanvirelModEntities.MILLIPEDE_MARAUDER.get().spawn(level, new BlockPos(200, 64, 0), EntitySpawnReason.NATURAL);
		GiantEnemySpiderEntity spider = LanvirelModEntities.GIANT_ENEMY_SPIDER.get().spawn(level, new BlockPos(0, 64, 200), EntitySpawnReason.NATURAL);
		SpiderLungerEntity lunger = LanvirelModEntities.SPIDER_LUNGER.get().spawn(level, new BlockPos(-200, 64, 0), EntitySpawnReason.NATURAL);
		server.tick();
		assertTrue(millipede.isRemoved());
		// The removed mob must also be gone from the level's lookup by id, not merely flagged as
		// removed.
		assertNull(level.getEntity(millipede.getId()));
		assertFalse(spider.isRemoved());
		assertFalse(lunger.isRemoved());
	}
}
