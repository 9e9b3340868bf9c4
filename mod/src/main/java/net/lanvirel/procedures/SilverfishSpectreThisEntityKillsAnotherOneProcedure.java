/*
 * When the spectre kills something, one vanilla silverfish is spawned, on the server only, in the
 * block that contains the given point.
 */
package net.lanvirel.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LevelAccessor;

public class SilverfishSpectreThisEntityKillsAnotherOneProcedure {
	/**
	 * BlockPos.containing floors each coordinate, so x = -0.5 falls in block -1.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// Each kill breeds a silverfish at the spectre's position.
		if (world instanceof ServerLevel _level)
			EntityType.SILVERFISH.spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
	}
}
