/*
 * Writes false to "usingff" in the entity's ExtraFabricData, the key the fireblaster procedures
 * also toggle; null is ignored.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricData;
import net.minecraft.world.entity.Entity;

public class HypnoticHellblasterRightClickedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		ExtraFabricData.data(entity).putBoolean("usingff", false);
	}
}
