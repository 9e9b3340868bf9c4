/*
 * Drives the mod's world-generation features and ticking blocks against a running server, then
 * checks what ended up in the overworld or on a joined player. Each test takes the server from
 * LanvirelStart and writes blocks or templates straight into the level. It then either calls a
 * feature through place or advances server ticks before inspecting the result. Structure templates
 * are filled in memory through the level's structure manager before the feature that names them is
 * placed, so no template files are needed.
 */
package net.lanvirel.world.features;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModFeatures;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.network.LanvirelModVariables;
import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.BlockBlobConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration;

import org.junit.jupiter.api.Test;

class BlocksAndFeaturesTest {
	/**
	 * Reading LanvirelStart.LOADER while this class initialises forces LanvirelStart's static
	 * initialisation to run first, because reading a non-constant static field triggers it; the
	 * value itself is never used.
	 */
	static final Object START = LanvirelStart.LOADER;

	/**
	 * Places a feature with a context built from the level, origin and config, using a random
	 * source seeded with 1 so every run draws the same numbers. The cast to Feature<C> is
	 * unchecked because of erasure, so a config of the wrong type would only fail inside the
	 * feature's own code.
	 */
	@SuppressWarnings("unchecked")
	private static <C extends FeatureConfiguration> boolean place(Feature<?> feature, ServerLevel level, BlockPos origin, C config) {
		return ((Feature<C>) feature).place(new FeaturePlaceContext<>(level, RandomSource.create(1), origin, config));
	}

	@Test
	void featuresAreRegisteredAndAStructureFeaturePlacesItsTemplate() {
		// 43 is the number of features the mod registers, so adding or removing one means changing
		// it here. The two lookups by id expect the registries to hold the very instances that the
		// mod's holders return.
		assertEquals(43, LanvirelModFeatures.REGISTRY.getEntries().size());
		assertSame(LanvirelModFeatures.LUSH_BUSH.get(), BuiltInRegistries.FEATURE.getValue(Identifier.parse("lanvirel:lush_bush")));
		assertSame(LanvirelModBlocks.SILKEN_STONE.get(), BuiltInRegistries.BLOCK.getValue(Identifier.parse("lanvirel:silken_stone")));

		ServerLevel level = LanvirelStart.server().overworld();
		Identifier bush = Identifier.parse("lanvirel:lush_bush");
		// getOrCreate builds the template in memory, and its keys are offsets from the origin the
		// feature is placed at.
		level.getStructureManager().getOrCreate(bush).blocks().put(new BlockPos(0, 0, 0), LanvirelModBlocks.BANE_BLOSSOM.get().defaultBlockState());
		level.getStructureManager().getOrCreate(bush).blocks().put(new BlockPos(1, 1, 0), LanvirelModBlocks.WEB_WALL.get().defaultBlockState());
		BlockPos origin = new BlockPos(10, 70, 10);
		// With both flags false, the test expects each template offset to be added to the origin:
		// (0,0,0) lands on (10,70,10) and (1,1,0) on (11,71,10).
		assertTrue(place(LanvirelModFeatures.LUSH_BUSH.get(), level, origin, new StructureFeatureConfiguration(bush, false, false)));
		assertSame(LanvirelModBlocks.BANE_BLOSSOM.get(), level.getBlockState(origin).getBlock());
		assertSame(LanvirelModBlocks.WEB_WALL.get(), level.getBlockState(origin.offset(1, 1, 0)).getBlock());
		// no structure file of that name: nothing placed
		assertFalse(place(LanvirelModFeatures.HUGE_WEB.get(), level, origin.above(5), new StructureFeatureConfiguration(Identifier.parse("lanvirel:none"), false, false)));
	}

	@Test
	void placementGatesDecideBeforeAnyBlockIsWritten() {
		ServerLevel level = LanvirelStart.server().overworld();
		Identifier exit = Identifier.parse("lanvirel:random_crawling_exit");
		level.getStructureManager().getOrCreate(exit).blocks().put(BlockPos.ZERO, LanvirelModBlocks.CRAWLING_PORTAL.get().defaultBlockState());
		// With both flags true, the test expects the exit to depend on what lies under the origin.
		StructureFeatureConfiguration config = new StructureFeatureConfiguration(exit, true, true);
		// over an empty space the exit is refused, on the ground it is placed
		BlockPos air = new BlockPos(0, 80, 0);
		assertFalse(place(LanvirelModFeatures.RANDOM_CRAWLING_EXIT.get(), level, air, config));
		// Checks that the refusal wrote nothing: the template's portal at offset ZERO would have
		// landed on (0,80,0) itself.
		assertTrue(level.getBlockState(air).isAir());
		BlockPos ground = new BlockPos(5, 64, 5);
		// Flag 2 sends the change to clients without updating neighbours; the dirt at (5,63,5) is
		// the ground under the exit's origin.
		level.setBlock(ground.below(), Blocks.DIRT.defaultBlockState(), 2);
		assertTrue(place(LanvirelModFeatures.RANDOM_CRAWLING_EXIT.get(), level, ground, config));
		assertSame(LanvirelModBlocks.CRAWLING_PORTAL.get(), level.getBlockState(ground).getBlock());

		// the three crawling_layer_fire blobs are switched off by their gate
		for (var fire : new Feature<?>[] { LanvirelModFeatures.CRAWLING_LAYER_FIRE.get(), LanvirelModFeatures.CRAWLING_LAYER_FIRE_THIRD.get(), LanvirelModFeatures.CRAWLING_LAYER_FIRE_FOURTH.get() })
			assertFalse(place(fire, level, ground.above(3), new BlockBlobConfiguration(LanvirelModBlocks.SCORCH.get().defaultBlockState())));
		// (5,67,5) is three blocks above the placed portal, so only one of the three fire features
		// could have filled it.
		assertTrue(level.getBlockState(ground.above(3)).isAir());

		// cave spread replaces only its target block within the radius
		BlockPos centre = new BlockPos(40, 30, 40);
		// Dirt at the centre and grass one block east are both inside radius 2; only the dirt
		// matches the target state, so only it may become silken soil.
		level.setBlock(centre, Blocks.DIRT.defaultBlockState(), 2);
		level.setBlock(centre.east(), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
		assertTrue(place(LanvirelModFeatures.CAVE_SPREAD.get(), level, centre, new ReplaceSphereConfiguration(Blocks.DIRT.defaultBlockState(), LanvirelModBlocks.SILKEN_SOIL.get().defaultBlockState(), 2)));
		assertSame(LanvirelModBlocks.SILKEN_SOIL.get(), level.getBlockState(centre).getBlock());
		assertSame(Blocks.GRASS_BLOCK, level.getBlockState(centre.east()).getBlock());
	}

	@Test
	void trapdoorDirtCrumblesOnItsScheduledTickUnlessAPlayerStandsOnIt() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		BlockPos pos = new BlockPos(0, 64, 0);
		ServerPlayer player = new ServerPlayer(server, level);
		// (0.5, 65, 0.5) is the centre of the trapdoor dirt's top face, and the position is set
		// before the player joins.
		player.setPos(0.5, 65, 0.5);
		server.getPlayerList().placeNewPlayer(player);
		level.setBlock(pos, LanvirelModBlocks.TRAPDOOR_DIRT.get().defaultBlockState(), 3);
		// With checks every 10 ticks, these 12 ticks take in one check while the player stands on
		// the block, and the later 10 take in the next check after the player has moved 30 blocks
		// away.
		for (int i = 0; i < 12; i++)
			server.tick();
		assertSame(LanvirelModBlocks.TRAPDOOR_DIRT.get(), level.getBlockState(pos).getBlock());
		// once the player has left, the next scheduled tick (every 10) drops it to dirt: its neighbours are open
		player.setPos(30, 65, 30);
		for (int i = 0; i < 10; i++)
			server.tick();
		assertSame(Blocks.DIRT, level.getBlockState(pos).getBlock());
		// trapdoor grass with no trapdoor dirt under it turns to grass from its own scheduled tick
		BlockPos grass = new BlockPos(0, 64, 6);
		// Six blocks along z from the first block, so the dirt that crumbled there plays no part
		// in this check.
		level.setBlock(grass, LanvirelModBlocks.TRAPDOOR_GRASS.get().defaultBlockState(), 3);
		for (int i = 0; i < 12; i++)
			server.tick();
		assertSame(Blocks.GRASS_BLOCK, level.getBlockState(grass).getBlock());
	}

	@Test
	void gemBlocksTickThePlayersAroundThem() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level);
		// The dirt gives the player ground at (3,64,0). The player's centre is then 3 blocks from
		// the opal's centre and 5 from the matrix's (3 along x and 4 along z).
		level.setBlock(new BlockPos(3, 63, 0), Blocks.DIRT.defaultBlockState(), 3);
		player.setPos(3.5, 64, 0.5);
		server.getPlayerList().placeNewPlayer(player);
		level.setBlock(new BlockPos(0, 64, 0), LanvirelModBlocks.BLOCK_OF_FIRE_OPAL.get().defaultBlockState(), 3);
		level.setBlock(new BlockPos(0, 64, 4), LanvirelModBlocks.BLOCK_OF_ENTROPY_MATRIX.get().defaultBlockState(), 3);
		for (int i = 0; i < 10; i++)
			server.tick();
		// the opal's first tick finds the player's counter at zero: saturation, and the count starts at 40
		assertTrue(player.hasEffect(MobEffects.SATURATION));
		assertEquals(40.0, player.getData(LanvirelModVariables.PLAYER_VARIABLES).saturationclock);
		// Amplifier 1 is the second level of resistance.
		assertEquals(1, player.getEffect(MobEffects.RESISTANCE).getAmplifier());
		for (int i = 0; i < 10; i++)
			server.tick();
		// Ten more ticks bring one more opal tick, and the test expects it to lower the counter
		// from 40 to 39.
		assertEquals(39.0, player.getData(LanvirelModVariables.PLAYER_VARIABLES).saturationclock);
	}

	@Test
	void scorchBurnsWhatStandsInIt() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		ServerPlayer player = new ServerPlayer(server, level);
		// At x = -0.5 the player's 0.6-wide box spans -0.8 to -0.2, outside the scorch block,
		// which runs from x 0 to 1. After the move to x = 0 the box spans -0.3 to 0.3, so it
		// reaches into the block.
		player.setPos(-0.5, 0, 0.5);
		server.getPlayerList().placeNewPlayer(player);
		level.setBlock(BlockPos.ZERO, LanvirelModBlocks.SCORCH.get().defaultBlockState(), 3);
		float health = player.getHealth();
		// the player's tick moves it into the scorch
		player.setDeltaMovement(0.5, 0, 0);
		server.tick();
		assertTrue(player.hasEffect(LanvirelModMobEffects.NECROSIS));
		assertTrue(player.isOnFire());
		// The test expects exactly 2 health lost in that one tick, within float rounding.
		assertEquals(health - 2, player.getHealth(), 1e-4);
	}
}
