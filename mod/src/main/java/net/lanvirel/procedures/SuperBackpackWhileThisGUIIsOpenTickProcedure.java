/*
 * Per-tick hook for the open backpack menu; it only checks for a null entity and otherwise does
 * nothing.
 */
package net.lanvirel.procedures;

import net.minecraft.world.entity.Entity;

public class SuperBackpackWhileThisGUIIsOpenTickProcedure {
	/**
	 * Runs every tick while the backpack menu is open; the menu keeps its own slots, so there is
	 * nothing to do here.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
	}
}
