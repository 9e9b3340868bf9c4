/*
 * Decides which mob to summon at a point: a DIABOLOS_DECIMATOR, a DIABOLOS_SHADOW_CLONE or a
 * SPIDER_INFESTOR, chosen by two configuration flags, a random roll and the blocks and entities
 * around the point. The local fallback flag starts from the torment-mode setting, and each branch
 * that tries to spawn a dweller clears it. That means the infestor appears only when torment mode
 * is on and the dweller branch is either switched off or ends without trying a spawn. Every spawn
 * happens only on a ServerLevel, at the block containing the given coordinates, with its motion
 * set to zero.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless holder for one static entry point; nothing is kept between calls.
 */
public class TryAbolosProcedure {
	/**
	 * With the dweller setting on, a roll of 2 leads to the decimator checks and the other three
	 * rolls always give a shadow clone. Nothing is returned, so callers see the outcome only as
	 * entities added to the world.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// Ends up true only if torment mode is on and no later branch resets it; it alone decides
		// whether the infestor is summoned at the end.
		boolean fallback = false;
		if (ConfigurationSettingsConfiguration.TORMENT_MODE.get()) {
			fallback = true;
		}

		// When this setting is off, control goes straight to the fallback, so the only possible
		// spawn is the infestor under torment mode.
		if (ConfigurationSettingsConfiguration.SPAWN_DWELLERS_NATURALLY.get()) {
			// Mth.nextInt bounds are inclusive, so the values 1 to 4 are equally likely and
			// matching 2 is a one-in-four chance. A new RandomSource is created on every call.
			if (Mth.nextInt(RandomSource.create(), 1, 4) == 2) {
				// The search box is a zero-size box at the point grown by 250 on every axis, which
				// makes a 500-block cube centred on (x, y, z). Any decimator inside it sends
				// control to the shadow-clone branch, so this method never adds a decimator where
				// one already lies within that cube. The entity search runs before the block
				// checks, and the && chain stops at the first occupied block.
				if (world.getEntitiesOfClass(DiabolosDecimatorEntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(250), e -> true).isEmpty()) {
					// requires a clear 3x3 column from 2 to 9 blocks above the spawn point
					if (world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 2, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 3, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 2, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 3, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 2, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 3, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 2, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 3, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 2, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 3, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 2, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 3, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 2, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 3, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 2, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 3, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 2, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 3, Math.round(z) - 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 4, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 5, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 4, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 5, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 4, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 5, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 4, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 5, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 4, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 5, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 4, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 5, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 4, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 5, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 4, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 5, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 4, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 5, Math.round(z) - 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 6, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 7, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 6, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 7, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 6, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 7, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 6, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 7, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 6, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 7, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 6, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 7, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 6, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 7, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 6, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 7, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 6, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 7, Math.round(z) - 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 8, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 9, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 8, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 9, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 8, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 9, Math.round(z)))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 8, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 9, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 8, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 9, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 8, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 9, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 8, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 9, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 8, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 9, Math.round(z) + 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 8, Math.round(z) - 1))
							&& world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 9, Math.round(z) - 1))) {
						// The flag is cleared before the level check, so the infestor is
						// suppressed even when world is not a ServerLevel and nothing spawns. If
						// the clearance test above fails, the flag keeps its torment-mode value;
						// that is the one path where torment mode yields an infestor with the
						// dweller setting on.
						fallback = false;
						if (world instanceof ServerLevel _level) {
							// The spawn block comes from flooring x, y and z, while the clearance
							// test used Math.round, so the two can differ by one block. For x =
							// 10.6 the column is centred on 11 but the mob is placed in block 10.
							// spawn may return null, hence the check below.
							Entity entityToSpawn = LanvirelModEntities.DIABOLOS_DECIMATOR.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
				} else {
					// Reached when a decimator already exists within the search cube; a shadow
					// clone is summoned in its place.
					if (world instanceof ServerLevel _level) {
						Entity entityToSpawn = LanvirelModEntities.DIABOLOS_SHADOW_CLONE.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.setDeltaMovement(0, 0, 0);
						}
					}
					// Cleared whether or not the spawn succeeded, so torment mode adds no infestor
					// on this path.
					fallback = false;
				}
			} else {
				// Handles the three rolls other than 2: a shadow clone, with no clearance or
				// proximity check.
				if (world instanceof ServerLevel _level) {
					Entity entityToSpawn = LanvirelModEntities.DIABOLOS_SHADOW_CLONE.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
					if (entityToSpawn != null) {
						entityToSpawn.setDeltaMovement(0, 0, 0);
					}
				}
				fallback = false;
			}
		}
		// True here only when torment mode is on and either the dweller setting is off or the
		// decimator column was blocked.
		if (fallback) {
			if (world instanceof ServerLevel _level) {
				Entity entityToSpawn = LanvirelModEntities.SPIDER_INFESTOR.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
				if (entityToSpawn != null) {
					entityToSpawn.setDeltaMovement(0, 0, 0);
				}
			}
		}
	}
}
