/*
 * When the entity is hurt on the server, a 1-in-10 roll spawns one spider larva half the hurt
 * entity's height above the given position.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.LevelAccessor;

public class SpiderMatriarchEntityIsHurtProcedure {
	/**
	 * x, y, z come from the caller; adding half the bounding-box height puts the larva at
	 * mid-body, e.g. y 64 with height 2 gives block y 65 after flooring.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// One hit in ten shakes a spider larva loose from the mother's back.
		if (world instanceof ServerLevel _level && Mth.nextInt(RandomSource.create(), 1, 10) == 1)
			LanvirelModEntities.SPIDER_LARVAE.get().spawn(_level, BlockPos.containing(x, y + entity.getBbHeight() / 2, z), EntitySpawnReason.MOB_SUMMONED);
	}
}
