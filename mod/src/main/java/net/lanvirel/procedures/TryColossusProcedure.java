/*
 * Tries to summon a SPIDER_COLOSSUS at a point and otherwise may summon a SPIDER_PROWLER. With the
 * dweller setting on, three conditions must all hold for the colossus: a winning coin flip, no
 * colossus in a 500-block cube around the point, and a clear 3x3 column above it. The fallback
 * flag, seeded from torment mode, is cleared only on that success path. So the prowler appears
 * whenever torment mode is on and the colossus is not attempted, and nothing spawns in that case
 * when torment mode is off.
 */
package net.lanvirel.procedures;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.SpiderColossusEntity;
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
 * Stateless; all logic is in the single static method.
 */
public class TryColossusProcedure {
    /**
     * Nothing is returned, so callers see the outcome only through the entities added to the
     * world.
     */
    public static void execute(LevelAccessor world, double x, double y, double z) {
        // Only the colossus success path resets this flag. A lost coin flip, a nearby colossus or
        // a blocked column all leave it at the torment-mode value.
        boolean fallback = false;
        if (ConfigurationSettingsConfiguration.TORMENT_MODE.get()) {
            fallback = true;
        }

        // When this setting is off, the colossus is never tried and the outcome depends only on
        // torment mode.
        if (ConfigurationSettingsConfiguration.SPAWN_DWELLERS_NATURALLY.get()) {
            // Bounds 1..2 are inclusive, so matching 2 is an even chance; a losing flip skips the
            // colossus but still reaches the fallback. In the condition below, the entity search
            // runs first and the && chain stops at the first occupied block.
            if (Mth.nextInt(RandomSource.create(), 1, 2) == 2) {
                // no colossus nearby and a clear 3x3 column from 2 to 5 blocks above the spawn point
                if (world.getEntitiesOfClass(SpiderColossusEntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(250), e -> true).isEmpty() && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 2, Math.round(z)))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 3, Math.round(z))) && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 2, Math.round(z)))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 3, Math.round(z))) && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 2, Math.round(z)))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 3, Math.round(z))) && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 2, Math.round(z) + 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 3, Math.round(z) + 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 2, Math.round(z) + 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 3, Math.round(z) + 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 2, Math.round(z) - 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 3, Math.round(z) - 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 2, Math.round(z) - 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 3, Math.round(z) - 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 2, Math.round(z) + 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 3, Math.round(z) + 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 2, Math.round(z) - 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 3, Math.round(z) - 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 4, Math.round(z)))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 5, Math.round(z))) && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 4, Math.round(z)))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 5, Math.round(z))) && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 4, Math.round(z)))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 5, Math.round(z))) && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 4, Math.round(z) + 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 5, Math.round(z) + 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 4, Math.round(z) + 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 5, Math.round(z) + 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 4, Math.round(z) - 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x), Math.round(y) + 5, Math.round(z) - 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 4, Math.round(z) - 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 5, Math.round(z) - 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 4, Math.round(z) + 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) - 1, Math.round(y) + 5, Math.round(z) + 1)) && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 4, Math.round(z) - 1))
                        && world.isEmptyBlock(BlockPos.containing(Math.round(x) + 1, Math.round(y) + 5, Math.round(z) - 1))) {
                    // Cleared even when world is not a ServerLevel and nothing gets spawned, so
                    // the prowler is suppressed in that case too.
                    fallback = false;
                    if (world instanceof ServerLevel _level) {
                        // Placement uses the floored block of x, y and z, while the clearance test
                        // used rounded coordinates. For z = -3.7 both give -4, but for z = 3.7 the
                        // column is centred on 4 while the spawn block is 3. spawn may return
                        // null, hence the check below.
                        Entity entityToSpawn = LanvirelModEntities.SPIDER_COLOSSUS.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
                        if (entityToSpawn != null) {
                            entityToSpawn.setDeltaMovement(0, 0, 0);
                        }
                    }
                }
            }
        }
        // True here only under torment mode, when the colossus was not attempted because the
        // setting was off, the flip was lost or a condition failed.
        if (fallback) {
            if (world instanceof ServerLevel _level) {
                Entity entityToSpawn = LanvirelModEntities.SPIDER_PROWLER.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
                if (entityToSpawn != null) {
                    entityToSpawn.setDeltaMovement(0, 0, 0);
                }
            }
        }
    }
}
