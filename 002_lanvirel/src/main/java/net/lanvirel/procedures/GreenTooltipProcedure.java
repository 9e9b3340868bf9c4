/*
 * Returns true when slot 88 of the held item has count 0. The main hand is used if it holds the
 * singularity satchel, and the offhand is used otherwise.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraFabricData;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class GreenTooltipProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		if (LanvirelModItems.SINGULARITY_SATCHEL == (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem()) {
			return (ExtraFabricData.itemSlot((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY), 88, entity.registryAccess())).getCount() == 0;
		}
		// The offhand stack is read even when it is not a satchel, and a non-living entity reads
		// ItemStack.EMPTY.
		return (ExtraFabricData.itemSlot((entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY), 88, entity.registryAccess())).getCount() == 0;
	}
}
