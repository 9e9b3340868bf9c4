package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.minecraft.world.entity.Entity;

/**
 * Returns true only when the entity has a controlling passenger for whom serverPlayerInput reports
 * "jump"; otherwise it returns false.
 */
public class SpiderSilkActiveProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return entity.getControllingPassenger() != null ? ExtraProceduresSupport.serverPlayerInput(entity.getControllingPassenger(), "jump") : false;
	}
}
