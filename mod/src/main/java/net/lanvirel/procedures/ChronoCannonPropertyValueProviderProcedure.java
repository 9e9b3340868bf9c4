/*
 * Returns the persisted cannon_cycle value while a living entity has been using an item for 1 to
 * 20 ticks. At any other time it returns 1, including at tick 0 and from tick 21 onward.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ChronoCannonPropertyValueProviderProcedure {
	public static double execute(Entity entity) {
		if (entity == null)
			return 0;
		if ((entity instanceof LivingEntity _entGetArg ? _entGetArg.getTicksUsingItem() : 0) > 0 && (entity instanceof LivingEntity _entGetArg ? _entGetArg.getTicksUsingItem() : 0) < 21) {
			return entity.getPersistentData().getDoubleOr("cannon_cycle", 0);
		}
		return 1;
	}
}
