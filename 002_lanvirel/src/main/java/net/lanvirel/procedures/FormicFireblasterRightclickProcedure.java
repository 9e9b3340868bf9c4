/*
 * Stores true under "usingff" in the entity's ExtraFabricData; a null entity is ignored.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricData;
import net.minecraft.world.entity.Entity;

public class FormicFireblasterRightclickProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		ExtraFabricData.data(entity).putBoolean("usingff", true);
	}
}
