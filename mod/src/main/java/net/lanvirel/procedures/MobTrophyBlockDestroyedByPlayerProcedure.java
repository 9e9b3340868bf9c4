/*
 * Only assigns the empty item stack to a local variable, so a call changes no state.
 */
package net.lanvirel.procedures;

import net.minecraft.world.item.ItemStack;

public class MobTrophyBlockDestroyedByPlayerProcedure {
	public static void execute() {
		ItemStack drop_trophy = ItemStack.EMPTY;
	}
}
