/*
 * Returns true only when the entity's display name is exactly "Venus Flytrap". The comparison is
 * case-sensitive.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class NotNamedProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		return (entity.getDisplayName().getString()).equals("Venus Flytrap");
	}
}
