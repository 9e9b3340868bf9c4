/*
 * When a soldier that is not flagged as larvae is hurt while it has Resistance, it may spawn an
 * arsonist drone at its own position, and the drone takes on the soldier's reskin flag.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.AntArsonistDroneEntity;
import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AntArsonistSoldierEntityIsHurtProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (!(entity instanceof AntArsonistSoldierEntity _datEntS ? _datEntS.getEntityData().get(AntArsonistSoldierEntity.DATA_larvae) : false)) {
			// Mth.nextInt includes both ends, so 1..15 gives 15 values and matching 5 is a
			// one-in-fifteen roll on a fresh RandomSource.
			if (entity instanceof LivingEntity _livEnt29 && _livEnt29.hasEffect(MobEffects.RESISTANCE) && Mth.nextInt(RandomSource.create(), 1, 15) == 5) {
				Entity configuredspawnentity = ExtraProceduresSupport.prepareSpawn(world, LanvirelModEntities.ANT_ARSONIST_DRONE.get(), entity.getX(), entity.getY(), entity.getZ(), 0, 0, "");
				// The reskin flag is copied only if the spawn completed and the spawned entity is
				// a drone.
				if (configuredspawnentity != null && ExtraProceduresSupport.completeSpawn(world, configuredspawnentity, true, false) && entity instanceof AntArsonistSoldierEntity _datEntS
						&& (_datEntS.getEntityData().get(AntArsonistSoldierEntity.DATA_patreon_reskin) && configuredspawnentity instanceof AntArsonistDroneEntity drone)) {
					drone.getEntityData().set(AntArsonistDroneEntity.DATA_patreon_reskin, true);
				}
			}
		}
	}
}
