/*
 * Each test sets up the overworld through LanvirelStart and ticks the server. Where an attack must
 * come from the client's copy of a mob, it ticks the client too. It reads the outcome from health
 * or from the sound calls recorded in level.sounds. The AfterEach hook disconnects any client a
 * test joined.
 */
package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the host's own calls do with the mod's items and mobs: equipment modifiers, fall damage, hurt, death and step sounds. */
class HostCallsTest {
	static final Object START = LanvirelStart.LOADER;

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	@Test
	void aPlayerHoldingTheAscendedTormentHitsForItsDamage() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.join(server, level);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanvirelModItems.ASCENDED_TORMENT.get()));
		SpiderLungerEntity lunger = LanvirelModEntities.SPIDER_LUNGER.get().spawn(level, new BlockPos(2, 0, 0), EntitySpawnReason.COMMAND);
		// the player's tick puts the weapon's modifiers on it: 1 + 79, on a lunger of 150 health and no armour
		server.tick();
		// The client tick gives the client its copy of the lunger, which attack takes as its
		// target; 150 − 80 leaves 70.
		Minecraft.getInstance().tick();
		LanvirelStart.attack(server, Minecraft.getInstance().level.getEntity(lunger.getId()));
		assertEquals(70, lunger.getHealth(), 1e-3);
	}

	@Test
	void aPlayerTakesFallDamageAndAMillipedeRefusesIt() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.player(server, level);
		MillipedeMarauderEntity millipede = LanvirelModEntities.MILLIPEDE_MARAUDER.get().create(level, EntitySpawnReason.COMMAND);
		// Both start 6.5 blocks above dirt at y 63. The millipede is over an 11 by 11 pad 100
		// blocks away.
		level.addFreshEntity(millipede);
		// each falls from 6.5 blocks above the ground, out of the millipede's follow range of the player
		level.setBlock(new BlockPos(0, 63, 0), Blocks.DIRT.defaultBlockState(), 3);
		for (int x = 95; x <= 105; x++)
			for (int z = -5; z <= 5; z++)
				level.setBlock(new BlockPos(x, 63, z), Blocks.DIRT.defaultBlockState(), 3);
		player.setPos(0.5, 70.5, 0.5);
		millipede.setPos(100.5, 70.5, 0.5);
		// 40 ticks give both enough time to fall and land.
		for (int i = 0; i < 40; i++)
			server.tick();
		assertTrue(player.onGround() && millipede.onGround());
		// 5.7 blocks fallen before the landing step, 2.7 past the safe 3, rounded up; the millipede's hurt refuses the fall
		assertEquals(17, player.getHealth(), 1e-3);
		assertEquals(40, millipede.getHealth(), 1e-3);
	}

	@Test
	void aHornetHarbingerHitAndKilledMakesTheModsHurtAndDeathSounds() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = LanvirelStart.join(server, level);
		HornetHarbingerGiantEntity hornet = LanvirelModEntities.HORNET_HARBINGER_GIANT.get().create(level, EntitySpawnReason.COMMAND);
		level.addFreshEntity(hornet);
		server.tick();
		Minecraft.getInstance().tick();
		Entity copy = Minecraft.getInstance().level.getEntity(hornet.getId());
		LanvirelStart.attack(server, copy);
		// The first blow only hurts, giving one creepy_arthropod_tiny sound. The second, with the
		// weapon's 80, kills the hornet and adds the same sound again for its death.
		assertEquals(List.of("lanvirel:creepy_arthropod_tiny"), sounds(level));
		// past its hurt time, a blow of 80 kills it
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanvirelModItems.ASCENDED_TORMENT.get()));
		// Ten ticks let the hornet's hurt time run out, so the second attack isn't ignored.
		for (int i = 0; i < 10; i++)
			server.tick();
		LanvirelStart.attack(server, copy);
		assertTrue(hornet.isDeadOrDying());
		assertEquals(List.of("lanvirel:creepy_arthropod_tiny", "lanvirel:creepy_arthropod_tiny"), sounds(level));
	}

	@Test
	void aSpiderMothWalkingToAPlayerMakesItsStepSounds() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		for (int x = -2; x <= 12; x++)
			for (int z = -2; z <= 2; z++)
				level.setBlock(new BlockPos(x, 63, z), Blocks.DIRT.defaultBlockState(), 3);
		ServerPlayer player = LanvirelStart.player(server, level);
		player.setPos(10.5, 64, 0.5);
		SpiderMothEntity moth = LanvirelModEntities.SPIDER_MOTH.get().create(level, EntitySpawnReason.COMMAND);
		moth.setPos(0.5, 64, 0.5);
		level.addFreshEntity(moth);
		// it goes for the player over the dirt (its target goal looks now and then), and its own step sound plays as it
		// walks
		for (int i = 0; i < 200 && !sounds(level).contains("minecraft:block.stone.break"); i++)
			server.tick();
		assertTrue(sounds(level).contains("minecraft:block.stone.break"));
		assertTrue(moth.getX() > 1.5);
	}

	/**
	 * Maps each recorded sound call to its sound id, keeping the order in which the calls were
	 * made.
	 */
	private static List<String> sounds(ServerLevel level) {
		return level.sounds.stream().map(call -> call.sound().location().toString()).toList();
	}
}
