/*
 * Decides whether a SpiderColossusEntity, a SpiderProwlerEntity or nothing appears at a given
 * point. One static method reads two configuration flags, draws a random value, looks for colossi
 * already near the point and runs a block test over a volume above it. A colossus is spawned only
 * if every one of these checks passes. The local fallback flag is raised by torment mode and
 * cleared when the colossus branch is entered, and it decides whether a prowler is spawned
 * instead. Nothing is spawned unless the world passed in is a ServerLevel.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.SpiderColossusEntity;
import net.lanvirel.entity.SpiderProwlerEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TryColossusProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// fallback ends up true only when TORMENT_MODE is on and the colossus branch below is not
		// entered. With torment mode off, a failed attempt spawns nothing at all.
		boolean fallback = false;
		if (((Boolean) ConfigurationSettingsConfiguration.TORMENT_MODE.get())) {
			fallback = true;
		}
		// The conditions are joined with &&, so they run left to right and stop at the first false
		// one. The order is: the SPAWN_DWELLERS_NATURALLY flag, then a draw between 1 and 2 from a
		// fresh random source (only a 2 goes on), then a query for SpiderColossusEntity instances
		// in a box built around (x, y, z) with the value 250, which must come back empty. Only
		// after all of these pass do the 36 block tests run.
		if (((Boolean) ConfigurationSettingsConfiguration.SPAWN_DWELLERS_NATURALLY.get()) && Mth.m_216271_(RandomSource.m_216327_(), 1, 2) == 2
				&& world.m_6443_(SpiderColossusEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(250), e -> true).isEmpty()
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 2, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 3, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 2, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 3, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 2, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 3, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 2, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 3, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 2, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 3, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 2, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 3, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 2, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 3, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 2, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 3, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 2, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 3, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 4, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 5, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 4, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 5, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 4, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 5, Math.round(z)))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 4, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 5, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 4, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 5, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 4, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 5, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 4, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 5, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 4, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 5, Math.round(z) + 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 4, Math.round(z) - 1))
				&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 5, Math.round(z) - 1))) {
			// Reaching here means all 36 block tests passed. Together they cover x and z offsets
			// from -1 to +1 at heights y+2 to y+5 around the rounded point. For example, x=10.4,
			// y=64.6, z=-3.5 rounds to 10, 65, -3, so the tested blocks are x 9..11, y 67..70, z
			// -4..-2. fallback is cleared before the ServerLevel check, so entering this branch
			// rules out the prowler even if nothing spawns.
			fallback = false;
			if (world instanceof ServerLevel _level) {
				// The colossus is placed at the unrounded x, y, z, not at the rounded block the
				// tests were centred on, with two trailing zero arguments.
				Entity entityToSpawn = new SpiderColossusEntity(LanvirelModEntities.SPIDER_COLOSSUS.get(), _level);
				entityToSpawn.m_7678_(x, y, z, 0, 0);
				entityToSpawn.m_20334_(0, 0, 0);
				// Only Mob subclasses get this initialization step. It uses MOB_SUMMONED as the
				// spawn type and the difficulty looked up at the entity's own block position, and
				// it runs before the entity is added to the level.
				if (entityToSpawn instanceof Mob _mobToSpawn)
					_mobToSpawn.m_6518_(_level, _level.m_6436_(entityToSpawn.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
				_level.m_7967_(entityToSpawn);
			}
		}
		// This is true only with torment mode on and at least one colossus condition failed, which
		// includes losing the random draw or having a colossus already nearby. The prowler then
		// spawns at the same point with no block or proximity check of its own.
		if (fallback) {
			if (world instanceof ServerLevel _level) {
				// Same creation, placement and initialization sequence as the colossus, applied to
				// the prowler type.
				Entity entityToSpawn = new SpiderProwlerEntity(LanvirelModEntities.SPIDER_PROWLER.get(), _level);
				entityToSpawn.m_7678_(x, y, z, 0, 0);
				entityToSpawn.m_20334_(0, 0, 0);
				if (entityToSpawn instanceof Mob _mobToSpawn)
					_mobToSpawn.m_6518_(_level, _level.m_6436_(entityToSpawn.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
				_level.m_7967_(entityToSpawn);
			}
		}
	}
}
