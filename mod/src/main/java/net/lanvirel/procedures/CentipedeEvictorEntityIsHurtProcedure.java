/*
 * Handles a centipede evictor hurt by an attacker. On the server, one hit may spend a charge of
 * the evictor's synced larva limit to spawn a larva at the hit position and aim it at the
 * attacker. The limit starts at 3 in CentipedeEvictorOnInitialEntitySpawnProcedure, which bounds
 * how many larvae one evictor releases.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.CentipedeEvictorEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class CentipedeEvictorEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		// Any other entity type is ignored, even when it has an attacker.
		if (!(entity instanceof CentipedeEvictorEntity _evictor))
			return;
		// One hit in four releases a larva while the limit lasts; the larva goes straight for the
		// attacker.
		if (world instanceof ServerLevel _level && _evictor.getEntityData().get(CentipedeEvictorEntity.DATA_evictor_limit) > 0 && Mth.nextInt(RandomSource.create(), 1, 4) == 1) {
			// The charge is spent before spawning, so a spawn that returns nothing still uses it
			// up; 3, 2, 1 and then 0 stops further larvae.
			_evictor.getEntityData().set(CentipedeEvictorEntity.DATA_evictor_limit, _evictor.getEntityData().get(CentipedeEvictorEntity.DATA_evictor_limit) - 1);
			Entity larva = LanvirelModEntities.CENTIPEDE_EVICTOR_LARVAE.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
			// A null larva or an attacker that is not a LivingEntity skips the targeting.
			if (larva instanceof Mob _mob && sourceentity instanceof LivingEntity _target)
				_mob.setTarget(_target);
		}
	}
}
