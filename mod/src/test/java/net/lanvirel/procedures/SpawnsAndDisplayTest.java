/*
 * Covers the displayentity command, how a display entity reacts to hits, natural spawn placement
 * rules with configuration toggles, and the block wave procedure. run executes a command as a
 * player and returns only the messages it added. spawns tests the placement predicate recorded
 * from RegisterSpawnPlacementsEvent. with sets a config value for one check and restores it
 * afterwards.
 */
package net.lanvirel.procedures;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lanvirel.LanvirelStart;
import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.BlockTestEntity;
import net.lanvirel.entity.LanvirelDisplayEntityEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.junit.jupiter.api.Test;

class SpawnsAndDisplayTest {
	static final Object START = LanvirelStart.LOADER;

	private static List<String> run(MinecraftServer server, ServerPlayer player, String command) {
		// Only messages added after this index are returned, so earlier chat does not leak into
		// the comparison.
		int before = player.messages.size();
		server.getCommands().performPrefixedCommand(LanvirelStart.sourceOf(player), command);
		return player.messages.subList(before, player.messages.size()).stream().map(m -> m.text().getString()).toList();
	}

	private static List<LanvirelDisplayEntityEntity> displays(ServerLevel level) {
		List<LanvirelDisplayEntityEntity> list = new java.util.ArrayList<>();
		level.getAllEntities().forEach(e -> {
			if (e instanceof LanvirelDisplayEntityEntity d)
				list.add(d);
		});
		return list;
	}

	@Test
	void theDisplayEntityCommandSpawnsADisplayCarryingTheEntityId() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level);
		player.setPos(3, 64, 4);
		server.getPlayerList().placeNewPlayer(player);
		// performPrefixedCommand accepts the command with or without a leading slash, and both
		// forms are used here.
		assertEquals(List.of("Successfully spawned display for lanvirel entity [spider_lurker]"), run(server, player, "/lanvirel displayentity spider_lurker"));
		assertEquals(1, displays(level).size());
		LanvirelDisplayEntityEntity display = displays(level).get(0);
		// The entity id travels in synched entity data, and the display spawns at the player's
		// position.
		assertEquals("spider_lurker", display.getEntityData().get(LanvirelDisplayEntityEntity.DATA_entity_id));
		assertEquals(new Vec3(3, 64, 4), display.position());

		assertEquals(List.of("Tormentor is not available for the display entity, you can use a real one"), run(server, player, "lanvirel displayentity tormentor_initial"));
		assertEquals(List.of("That LanviRel registry name does not exist"), run(server, player, "lanvirel displayentity no_such_mob"));
		// Both refused names spawn nothing, so the count stays at one until tormentor_larvae adds
		// a second.
		assertEquals(1, displays(level).size());
		run(server, player, "lanvirel displayentity tormentor_larvae");
		assertEquals(2, displays(level).size());
	}

	@Test
	void aPunchTurnsTheDisplayTowardThePlayerAndASneakingPunchRemovesIt() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level);
		player.setPos(5.5, 64, 0.5);
		server.getPlayerList().placeNewPlayer(player);
		LanvirelDisplayEntityEntity display = LanvirelModEntities.LANVIREL_DISPLAY_ENTITY.get().spawn(level, BlockPos.ZERO, EntitySpawnReason.COMMAND);
		display.getEntityData().set(LanvirelDisplayEntityEntity.DATA_entity_id, "spider_lurker");
		float health = display.getHealth();
		net.minecraft.world.damagesource.DamageSource punch = new net.minecraft.world.damagesource.DamageSource(level.holderOrThrow(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK), player);
		// A punch returns false and leaves health unchanged, so it is turned into a rotation
		// instead of damage.
		assertFalse(display.hurtServer(level, punch, 5));
		assertEquals(health, display.getHealth());
		// The player stands due +X of the display at the origin, which a yaw of -90 faces.
		assertEquals(-90, net.minecraft.util.Mth.wrapDegrees(display.getYRot()), 1e-3);
		assertEquals("\u00a7aChanged display entity angle. Sneak+hit to despawn (spider_lurker)", player.messages.get(player.messages.size() - 1).text().getString());
		player.setShiftKeyDown(true);
		// The same punch while sneaking removes the display instead of turning it.
		display.hurtServer(level, punch, 5);
		assertTrue(display.isRemoved());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static boolean spawns(EntityType<?> type, ServerLevel level, BlockPos pos) {
		// The placement comes from the event the loader recorded, and the raw cast lets the
		// wildcard type reach the generic predicate.
		RegisterSpawnPlacementsEvent.Placement placement = LanvirelStart.LOADER.event(RegisterSpawnPlacementsEvent.class).getPlacements().get(type);
		return placement.predicate().test((EntityType) type, level, EntitySpawnReason.NATURAL, pos, RandomSource.create());
	}

	private static <T> void with(ModConfigSpec.ConfigValue<T> value, T setting, Runnable check) {
		T old = value.get();
		value.set(setting);
		try {
			check.run();
		} finally {
			// Restoring in finally keeps a failed assertion from leaving the changed setting for
			// later tests.
			value.set(old);
		}
	}

	@Test
	void naturalSpawnsFollowLightSkyAndTheConfiguration() {
		ServerLevel level = LanvirelStart.server().overworld();
		BlockPos open = new BlockPos(0, 64, 0);
		BlockPos roofed = new BlockPos(20, 64, 0);
		// A dirt block six above the roofed spot hides it from the sky and keeps it dark.
		level.setBlock(roofed.above(6), Blocks.DIRT.defaultBlockState(), 2);
		EntityType<?> hornet = LanvirelModEntities.HORNET_HARBINGER.get(), lunger = LanvirelModEntities.SPIDER_LUNGER.get(),
				hallucination = LanvirelModEntities.ENORMOUS_SPIDER_HALLUCINATION.get(), dweller = LanvirelModEntities.TORMENTOR_MOTH_SUMMON.get();
		// by day the open spot is lit and under the sky, the roofed one dark and hidden (the dark-only rule of most
		// arthropods is MobsTest's)
		assertTrue(spawns(hornet, level, open));
		assertFalse(spawns(hornet, level, roofed));
		assertFalse(spawns(lunger, level, open));
		assertTrue(spawns(lunger, level, roofed));
		// Turning off the inclusion setting blocks even the hornet's open, lit spot.
		with(ConfigurationSettingsConfiguration.ALL_ENTITY_INCLUSION, false, () -> assertFalse(spawns(hornet, level, open)));
		assertFalse(spawns(hallucination, level, roofed));
		// The hallucination spawns in the roofed spot only with torment mode on.
		with(ConfigurationSettingsConfiguration.TORMENT_MODE, true, () -> assertTrue(spawns(hallucination, level, roofed)));
		assertTrue(spawns(dweller, level, open));
		with(ConfigurationSettingsConfiguration.SPAWN_DWELLERS_NATURALLY, false, () -> assertFalse(spawns(dweller, level, open)));
	}

	@Test
	void theBlockWaveSpreadsRingByRingOverADiamondOfRadiusNine() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		Set<BlockPos> cells = new HashSet<>();
		int[] counts = new int[27];
		// Collects the block positions of all BlockTestEntity instances, and the set is cleared
		// first so each run shows the current wave.
		Runnable wave = () -> {
			cells.clear();
			for (Entity e : level.getAllEntities())
				if (e instanceof BlockTestEntity)
					cells.add(e.blockPosition());
		};
		// the wave starts on the server thread, where the procedures that start it run
		server.execute(() -> {
			// A 19 by 19 dirt floor at y 63 covers the full diamond of radius 9 around 10, -4.
			for (int dx = -9; dx <= 9; dx++)
				for (int dz = -9; dz <= 9; dz++)
					level.setBlock(new BlockPos(10 + dx, 63, -4 + dz), Blocks.DIRT.defaultBlockState(), 3);
			// 10.5, -3.2 lies in block 10, -4, the centre used by the bounds check below.
			BlockwaveProcedure.execute(level, 10.5, 64, -3.2);
			wave.run();
			counts[0] = cells.size();
		});
		for (int tick = 1; tick <= 26; tick++) {
			server.tick();
			wave.run();
			counts[tick] = cells.size();
		}
		// 1 is the centre alone, still alone at tick 3. 5 adds the four cells at distance 1, 13
		// adds the eight at distance 2, and 181 = 1 + 4 × (1 + … + 9) is the whole radius-9
		// diamond.
		assertEquals(1, counts[0]);
		assertEquals(1, counts[3]);
		assertEquals(5, counts[4]);
		assertEquals(13, counts[8]);
		assertEquals(181, counts[26]);
		for (BlockPos cell : cells)
			assertTrue(cell.getY() == 64 && Math.abs(cell.getX() - 10) + Math.abs(cell.getZ() + 4) <= 9, cell.toString());
		// The wave makes two particle emissions, the second of charred blood, and one sound.
		assertEquals(2, level.particles.size());
		assertSame(LanvirelModParticleTypes.CHARRED_BLOOD.get(), level.particles.get(1).particle());
		assertEquals(1, level.sounds.size());
	}
}
