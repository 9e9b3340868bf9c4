/*
 * Decides which creature, if any, to summon at a position, using two configuration switches and
 * one random roll. With natural spawning on, a roll of 2 leads to a search for an existing
 * DiabolosDecimatorEntity and, if none is found, a check that 72 block positions above are empty;
 * when both pass, a DiabolosDecimatorEntity is summoned. Any other roll, or a decimator already
 * nearby, summons a DiabolosShadowCloneEntity instead. The spider flag set by TORMENT_MODE is
 * cleared by every branch that reaches a summon, so a SpiderInfestorEntity appears only when
 * natural spawning is off or the column check fails.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.lanvirel.entity.SpiderInfestorEntity;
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

/**
 * The class keeps no state between calls, so each call rolls and checks afresh.
 */
public class TryAbolosProcedure {
	/**
	 * x, y and z are used unrounded as the spawn position, but Math.round of each picks the block
	 * column to check. For example, x = 10.6 places the mob at 10.6 while the checked column is
	 * centred on block x 11, and x = -2.5 rounds to -2.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// The flag is cleared after any summoning branch below and read once at the end to decide
		// on the spider fallback.
		boolean spider = false;
		if ((Boolean) ConfigurationSettingsConfiguration.TORMENT_MODE.get()) {
			spider = true;
		}
		// With natural spawning off, no branch below runs and the outcome rests on the spider flag
		// alone.
		if ((Boolean) ConfigurationSettingsConfiguration.SPAWN_DWELLERS_NATURALLY.get()) {
			// Only a result of 2 goes on to the decimator checks; every other result summons a
			// shadow clone in the outer else branch.
			if (Mth.m_216271_(RandomSource.m_216327_(), 1, 4) == 2) {
				// The search counts any DiabolosDecimatorEntity, since the filter accepts every
				// one, in a box built around (x, y, z) with 250 as its extent argument. Finding
				// one sends control to the shadow clone branch instead.
				if (world
						.m_6443_(DiabolosDecimatorEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(250), e -> true).isEmpty()) {
					// the 3x3 column from y+2 to y+9 must be empty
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
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 5, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 6, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 7, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 6, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 7, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 6, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 7, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 6, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 7, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 6, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 7, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 6, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 7, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 6, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 7, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 6, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 7, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 6, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 7, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 8, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 9, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 8, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 9, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 8, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 9, Math.round(z)))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 8, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 9, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 8, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 9, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 8, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x), Math.round(y) + 9, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 8, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 9, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 8, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) - 1, Math.round(y) + 9, Math.round(z) + 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 8, Math.round(z) - 1))
							&& world.m_46859_(BlockPos.m_274561_(Math.round(x) + 1, Math.round(y) + 9, Math.round(z) - 1))) {
						// This is reached only when all checks pass. The && chain stops at the
						// first non-empty block, so a blocked column skips this summon and leaves
						// spider unchanged.
						if (world instanceof ServerLevel _level) {
							// Every summon follows the same order: build the entity for the level,
							// place it at (x, y, z) with 0, 0 for the last two arguments, call
							// m_20334_ with zeros, run the Mob-only setup, and add it to the level
							// last.
							Entity entityToSpawn = new DiabolosDecimatorEntity(LanvirelModEntities.DIABOLOS_DECIMATOR.get(), _level);
							entityToSpawn.m_7678_(x, y, z, 0, 0);
							entityToSpawn.m_20334_(0, 0, 0);
							// The setup call runs only for Mob instances and receives the level,
							// the level's m_6436_ result for the entity's block position,
							// MobSpawnType.MOB_SUMMONED and null for both remaining arguments.
							if (entityToSpawn instanceof Mob _mobToSpawn)
								_mobToSpawn.m_6518_(_level, _level.m_6436_(entityToSpawn.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
							_level.m_7967_(entityToSpawn);
						}
						// spider is cleared even when world is not a ServerLevel and nothing was
						// summoned, so the fallback is suppressed in that case as well.
						spider = false;
					}
				} else {
					// A decimator already inside the search box diverts the call to a shadow
					// clone, so calls near an existing decimator never add a second one.
					if (world instanceof ServerLevel _level) {
						Entity entityToSpawn = new DiabolosShadowCloneEntity(LanvirelModEntities.DIABOLOS_SHADOW_CLONE.get(), _level);
						entityToSpawn.m_7678_(x, y, z, 0, 0);
						entityToSpawn.m_20334_(0, 0, 0);
						if (entityToSpawn instanceof Mob _mobToSpawn)
							_mobToSpawn.m_6518_(_level, _level.m_6436_(entityToSpawn.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
						_level.m_7967_(entityToSpawn);
					}
					spider = false;
				}
			} else {
				// Any roll result other than 2 summons a shadow clone without the decimator search
				// or the block checks.
				if (world instanceof ServerLevel _level) {
					Entity entityToSpawn = new DiabolosShadowCloneEntity(LanvirelModEntities.DIABOLOS_SHADOW_CLONE.get(), _level);
					entityToSpawn.m_7678_(x, y, z, 0, 0);
					entityToSpawn.m_20334_(0, 0, 0);
					if (entityToSpawn instanceof Mob _mobToSpawn)
						_mobToSpawn.m_6518_(_level, _level.m_6436_(entityToSpawn.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
					_level.m_7967_(entityToSpawn);
				}
				// As in the other branches, spider is cleared whether or not a shadow clone was
				// actually added.
				spider = false;
			}
		}
		// This is true only when TORMENT_MODE is on and either natural spawning is off or the roll
		// was 2, no decimator was nearby and the column was blocked.
		if (spider) {
			// This uses the same summon sequence as above, so it too needs a ServerLevel; any
			// other world ends the call with no spawn.
			if (world instanceof ServerLevel _level) {
				Entity entityToSpawn = new SpiderInfestorEntity(LanvirelModEntities.SPIDER_INFESTOR.get(), _level);
				entityToSpawn.m_7678_(x, y, z, 0, 0);
				entityToSpawn.m_20334_(0, 0, 0);
				if (entityToSpawn instanceof Mob _mobToSpawn)
					_mobToSpawn.m_6518_(_level, _level.m_6436_(entityToSpawn.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
				_level.m_7967_(entityToSpawn);
			}
		}
	}
}
