/*
 * Writes false to "usingff" in the entity's ExtraFabricData, undoing the right-click procedure
 * that sets it true.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricData;
import net.minecraft.world.entity.Entity;

public class FormicFireblasterOnPlayerStoppedUsingProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		ExtraFabricData.data(entity).putBoolean("usingff", false);
	}
}
