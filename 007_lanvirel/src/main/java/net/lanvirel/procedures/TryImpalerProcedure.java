/*
 * Spawns a ScorpionImpalerEntity at a point when a block volume above it passes a set of block
 * tests. Otherwise, and only under torment mode, it spawns an ArthropleuraAbominationEntity there
 * instead. The impaler branch has no configuration or random gate and depends only on the 36 block
 * tests. The local fallback flag is set from TORMENT_MODE and cleared inside the impaler branch,
 * and it picks whether the second mob spawns. Either spawn happens only when the world is a
 * ServerLevel.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.ArthropleuraAbominationEntity;
import net.lanvirel.entity.ScorpionImpalerEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

public class TryImpalerProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// fallback ends up true only when TORMENT_MODE is on and the block tests fail. With
		// torment mode off, a failed test spawns nothing.
		boolean fallback = false;
		if (((Boolean) ConfigurationSettingsConfiguration.TORMENT_MODE.get())) {
			fallback = true;
		}
		// The 36 tests are joined with && and stop at the first false one. They cover every x and
		// z offset from -1 to +1 around the rounded point at heights y+2 through y+5, a 3 by 3 by
		// 4 volume. Math.round rounds halves upward, so x=-2.5, y=70.5, z=8.49 centres the volume
		// on -2, 71, 8 and tests x -3..-1, y 73..76, z 7..9.
		if (world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 2, Math.round(z)))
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
			// Without a ServerLevel nothing spawns here. fallback is still cleared afterwards, so
			// the abomination is skipped as well.
			if (world instanceof ServerLevel _level) {
				// The impaler is placed at the unrounded x, y, z rather than the rounded block the
				// tests used.
				Entity entityToSpawn = new ScorpionImpalerEntity(LanvirelModEntities.SCORPION_IMPALER.get(), _level);
				entityToSpawn.m_7678_(x, y, z, 0, 0);
				entityToSpawn.m_20334_(0, 0, 0);
				// Initialization runs only for Mob subclasses, with MOB_SUMMONED as the spawn type
				// and the difficulty at the entity's block position, and it happens before the
				// entity joins the level.
				if (entityToSpawn instanceof Mob _mobToSpawn)
					_mobToSpawn.m_6518_(_level, _level.m_6436_(entityToSpawn.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
				_level.m_7967_(entityToSpawn);
			}
			// This is cleared after the spawn attempt but still inside the branch, so passing the
			// block tests rules out the fallback whether or not a spawn happened.
			fallback = false;
		}
		// This is true only with torment mode on and at least one failed block test. The
		// abomination then spawns at the same point with no space check of its own.
		if (fallback) {
			if (world instanceof ServerLevel _level) {
				// Same sequence as the impaler but without the call taking three zero arguments.
				Entity entityToSpawn = new ArthropleuraAbominationEntity(LanvirelModEntities.ARTHROPLEURA_ABOMINATION.get(), _level);
				entityToSpawn.m_7678_(x, y, z, 0, 0);
				if (entityToSpawn instanceof Mob _mobToSpawn)
					_mobToSpawn.m_6518_(_level, _level.m_6436_(entityToSpawn.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
				_level.m_7967_(entityToSpawn);
			}
		}
	}
}
