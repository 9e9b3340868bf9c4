package net.lanvirel.world;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.entity.SpiderColossusEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;

import org.junit.jupiter.api.Test;

class MobGriefingRuleTest {
	static final Object START = LanvirelStart.LOADER;

	@Test
	void aRiddenColossusBreaksTheBlocksAboveItOnlyWhileMobGriefingIsOn() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		SpiderColossusEntity colossus = LanvirelModEntities.SPIDER_COLOSSUS.get().create(level, EntitySpawnReason.COMMAND);
		colossus.setPos(0, 64, 0);
		level.setBlock(new BlockPos(0, 63, 0), Blocks.DIRT.defaultBlockState(), 3);
		level.addFreshEntity(colossus);
		ServerPlayer rider = LanvirelStart.player(server, level);
		colossus.tame(rider);
		assertTrue(rider.startRiding(colossus));
		BlockPos above = BlockPos.containing(0, 64 + colossus.getBbHeight() + 1, 0);
		level.setBlock(above, Blocks.DIRT.defaultBlockState(), 3);

		level.getGameRules().set(GameRules.MOB_GRIEFING, false);
		for (int i = 0; i < 20; i++)
			server.tick();
		assertSame(Blocks.DIRT, level.getBlockState(above).getBlock());
		level.getGameRules().set(GameRules.MOB_GRIEFING, true);
		for (int i = 0; i < 10; i++)
			server.tick();
		assertTrue(level.getBlockState(above).isAir());
	}
}
