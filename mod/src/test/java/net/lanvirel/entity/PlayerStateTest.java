/*
 * Checks how mobs respond to a player's state and input: a lurker dropping a target who turns
 * creative, and a tamed impaler that spits when its rider swings while holding jump. Game-mode
 * changes and key presses reach the server through LanvirelStart helpers and Minecraft's client
 * tick. Each effect is checked only after the server tick that handles it.
 */
package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlayerStateTest {
	static final Object START = LanvirelStart.LOADER;

	@AfterEach
	void disconnect() {
		// JUnit runs this after every test, even one that failed, so LanvirelStart.disconnect
		// always follows the test's own calls.
		LanvirelStart.disconnect();
	}

	// the user clicks the attack key with nothing under the crosshair and lets go; the server takes the swing in its next tick
	@Test
	void aHostileMobDropsAPlayerWhoTurnsCreative() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderLurkerEntity lurker = LanvirelModEntities.SPIDER_LURKER.get().spawn(level, new BlockPos(3, 64, 3), EntitySpawnReason.NATURAL);
		ServerPlayer player = LanvirelStart.player(server, level);
		lurker.setTarget(player);
		// One tick with the target set shows that the lurker keeps a player who is still in
		// survival mode.
		server.tick();
		assertSame(player, lurker.getTarget());
		// an operator's game mode command reaches the server in its next tick
		LanvirelStart.onNextTick(server, () -> player.setGameMode(GameType.CREATIVE));
		assertNull(lurker.getTarget());
	}

	@Test
	void aRiderHoldingJumpWhileSwingingMakesTheImpalerSpit() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		level.setBlock(new BlockPos(0, 63, 0), Blocks.DIRT.defaultBlockState(), 3);
		ScorpionImpalerEntity impaler = LanvirelModEntities.SCORPION_IMPALER.get().spawn(level, new BlockPos(0, 64, 0), EntitySpawnReason.COMMAND);
		ServerPlayer rider = LanvirelStart.join(server, level);
		impaler.tame(rider);
		assertTrue(rider.startRiding(impaler));
		// the spit waits out its cooldown: the rider's swing alone does not spit
		while (impaler.getEntityData().get(ScorpionImpalerEntity.DATA_spit_time) > 0)
			server.tick();
		LanvirelStart.clickAttack(server);
		assertEquals(0, impaler.getEntityData().get(ScorpionImpalerEntity.DATA_spit_time));
		// the user holds the jump key while clicking: the client's input, then its swing, reach the server in its next tick
		Minecraft.getInstance().options.keyJump.setDown(true);
		// This client tick sends the held jump key before clickAttack sends the swing. A spit_time
		// of 40 afterwards shows that the spit was triggered.
		Minecraft.getInstance().tick();
		LanvirelStart.clickAttack(server);
		Minecraft.getInstance().options.keyJump.setDown(false);
		assertEquals(40, impaler.getEntityData().get(ScorpionImpalerEntity.DATA_spit_time));
		// the spit leaves after its wind-up and flies past the rider, who rides with its shooter
		for (int i = 0; i < 10; i++)
			server.tick();
		// Ten ticks later exactly one spit exists within 64 blocks, and the rider still has 20
		// health, the player default.
		assertEquals(1, level.getEntitiesOfClass(VenomSpitEntity.class, impaler.getBoundingBox().inflate(64), e -> true).size());
		assertEquals(20.0f, rider.getHealth());
	}
}
