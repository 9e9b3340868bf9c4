/*
 * Each tick, sets a HornetProjectileEntity's synced scale_switch to 1 once its tickCount passes 1.
 * While the boostlim_wasp budget in persistent data is positive, each call spends one unit and
 * multiplies the velocity by 1.05.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.HornetProjectileEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class HornetProjectileOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The stinger is drawn from its second tick on (HornetProjScaleProcedure reads the switch).
		if (entity instanceof HornetProjectileEntity _datEntSetI && entity.tickCount > 1)
			_datEntSetI.getEntityData().set(HornetProjectileEntity.DATA_scale_switch, 1);
		// boostlim_wasp, set to 20 at spawn, gives 20 ticks of acceleration.
		if (entity.getPersistentData().getDoubleOr("boostlim_wasp", 0) > 0) {
			entity.getPersistentData().putDouble("boostlim_wasp", entity.getPersistentData().getDoubleOr("boostlim_wasp", 0) - 1);
			// The boost compounds: a budget of 20 leaves the speed about 2.65 times its start. A
			// missing key reads as 0, so there is no boost.
			entity.setDeltaMovement(entity.getDeltaMovement().scale(1.05));
		}
	}
}
