/*
 * Returns true only when the entity's player variables have power_unset set and the entity wears
 * at least one of IMMORTAL_BOOTS, IMMORTAL_LEGGINGS, IMMORTAL_CHESTPLATE or IMMORTAL_HELMET in its
 * matching slot. A non-living entity compares an empty stack in every slot, so it always gets
 * false.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ReturnPowerUnsetProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		boolean IdkWhyItNeedsThis_Yay = false;
		// The && covers the whole || chain, so one matching slot is enough, and power_unset being
		// false gives false whatever is worn.
		return (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).power_unset && ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_BOOTS.get()
				|| (entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.LEGS) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_LEGGINGS.get()
				|| (entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_CHESTPLATE.get()
				|| (entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_HELMET.get()));
	}
}
