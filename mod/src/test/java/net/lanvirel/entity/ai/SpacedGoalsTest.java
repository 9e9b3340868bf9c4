/*
 * Drives the server tick by tick to check two kinds of mob movement. One is a colossus that hits a
 * target five blocks away and then stays where it stands instead of walking up to it. The other is
 * a tamed flat spider, fifty blocks from its owner, that is moved to a ring around them. Each test
 * builds its scene in LanvirelStart's overworld with addFreshEntity, runs a bounded number of
 * ticks, and checks health or distance.
 */
package net.lanvirel.entity.ai;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.entity.SpiderColossusEntity;
import net.lanvirel.entity.SpiderFlatEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class SpacedGoalsTest {
	/**
	 * Holds LanvirelStart.LOADER, so initialising this class reads it before any test runs.
	 */
	static final Object START = LanvirelStart.LOADER;

	@Test
	void colossusStrikesFromItsReachAndHoldsPosition() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = LanvirelModEntities.SPIDER_COLOSSUS.get().create(level, EntitySpawnReason.COMMAND);
		colossus.setPos(0, 64, 0);
		level.addFreshEntity(colossus);
		ServerPlayer target = new ServerPlayer(server, level);
		target.setPos(0, 64, 5);
		level.addFreshEntity(target);
		colossus.setTarget(target);
		// The loop ends on the first tick the target loses health, or after 30 ticks; the
		// assertion below then fails if no hit landed.
		for (int i = 0; i < 30 && target.getHealth() == target.getMaxHealth(); i++)
			server.tick();
		assertTrue(target.getHealth() < target.getMaxHealth());
		// within reach it holds its ground instead of closing in
		for (int i = 0; i < 40; i++)
			server.tick();
		// The colossus began at z 0 and the target stands at z 5, so after 40 more ticks the
		// colossus must not have moved even 0.2 blocks toward it.
		assertTrue(colossus.getZ() < 0.2, "" + colossus.getZ());
	}

	@Test
	void companionFarFromItsOwnerTeleportsToTheRingAroundThem() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		// A dirt floor at y 63, from x -20 to 60 and z -20 to 20, lies under both the owner at x 0
		// and the companion at x 50, and under any point of the ring.
		for (int x = -20; x <= 60; x++)
			for (int z = -20; z <= 20; z++)
				level.setBlock(new BlockPos(x, 63, z), Blocks.DIRT.defaultBlockState(), 3);
		ServerPlayer owner = new ServerPlayer(server, level);
		owner.setPos(0.5, 64, 0.5);
		level.addFreshEntity(owner);
		SpiderFlatEntity companion = LanvirelModEntities.SPIDER_FLAT.get().create(level, EntitySpawnReason.COMMAND);
		companion.setPos(50.5, 64, 0.5);
		level.addFreshEntity(companion);
		companion.tame(owner);
		for (int i = 0; i < 3; i++)
			server.tick();
		double distance = Math.sqrt(companion.distanceToSqr(owner));
		// The two start 50 blocks apart. After three ticks the companion must lie in a band 13 to
		// 17 blocks out: neither left where it was nor put beside the owner.
		assertTrue(distance > 13 && distance < 17, "" + distance);
		// A y of exactly 64 means it stands on top of the dirt floor.
		assertEquals(64, companion.getY(), 1e-6);
	}
}
