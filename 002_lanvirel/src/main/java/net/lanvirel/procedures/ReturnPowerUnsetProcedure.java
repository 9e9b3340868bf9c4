/*
 * Returns true only when the entity's power_unset player variable is set and at least one of the
 * four immortal armour pieces is worn in its matching slot.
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
		boolean True = false;
		// The flag is read first, so a false flag skips the slot lookups. A non-living entity gets
		// ItemStack.EMPTY for every slot, so it never passes the armour check.
		return (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).power_unset)
				&& ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_BOOTS
						|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.LEGS) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_LEGGINGS
						|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_CHESTPLATE
						|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_HELMET);
	}
}
