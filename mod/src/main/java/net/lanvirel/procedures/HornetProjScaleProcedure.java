/*
 * Returns a HornetProjectileEntity's synced scale_switch value as a double, or 0 for a null or any
 * other entity.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.HornetProjectileEntity;
import net.minecraft.world.entity.Entity;

public class HornetProjScaleProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		return (entity instanceof HornetProjectileEntity _datEntI
				? _datEntI.getEntityData().get(HornetProjectileEntity.DATA_scale_switch)
				: 0) + 0;
	}
}
