/*
 * When a player touches the entity, rolls 1 to 40 on the server. On a 1, it spawns one
 * MAGGOT_LARVAE at the floored touch position as mob-summoned. A client level fails the
 * ServerLevel check, so nothing happens there.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.LevelAccessor;

public class MaggotPlayerCollidesWithThisEntityProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// One touch in forty shakes a maggot loose from the festerer.
		if (world instanceof ServerLevel _level && Mth.nextInt(RandomSource.create(), 1, 40) == 1)
			LanvirelModEntities.MAGGOT_LARVAE.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
	}
}
