/*
 * Returns true only when entity is a tamable animal owned by sourceentity as a living entity; null
 * arguments or any other types yield false.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class TamedBySourceProcedure {
	public static boolean execute(Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return false;
		return (((entity instanceof TamableAnimal animal && sourceentity instanceof LivingEntity ? animal.isOwnedBy((LivingEntity) sourceentity) : false)));
	}
}
