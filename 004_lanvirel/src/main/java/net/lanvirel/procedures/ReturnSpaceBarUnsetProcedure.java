package net.lanvirel.procedures;

import net.lanvirel.entity.ButterflyBewitcherGiantEntity;
import net.lanvirel.entity.MantisMutilatorEntity;
import net.lanvirel.entity.SpiderLungerEntity;
import net.lanvirel.entity.SpiderMothSummonEntity;
import net.lanvirel.entity.TamedTarantulaEntity;
import net.lanvirel.entity.TormentorSummonEntity;
import net.lanvirel.entity.WebHarnessEntity;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ReturnSpaceBarUnsetProcedure {
	/**
	 * Non-living entities read as having empty hands and slots, so only the mount check can apply
	 * to them.
	 */
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		boolean Check = false;
		Check = false;
		// Any one of three sources qualifies: riding one of these mounts, holding the abyss item
		// in either hand, or wearing one of the listed boots or the eternal chestplate.
		if (entity.isPassenger() && entity.getVehicle() != null
				&& (entity.getVehicle() instanceof ButterflyBewitcherGiantEntity || entity.getVehicle() instanceof TamedTarantulaEntity || entity.getVehicle() instanceof MantisMutilatorEntity
						|| entity.getVehicle() instanceof SpiderMothSummonEntity || entity.getVehicle() instanceof WebHarnessEntity || entity.getVehicle() instanceof TormentorSummonEntity
						|| entity.getVehicle() instanceof SpiderLungerEntity)) {
			Check = true;
		}
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.ABYSS_ASCENDANT.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.ABYSS_ASCENDANT.get()) {
			Check = true;
		}
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.JUGGERNAUT_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.SPACETIME_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == LanvirelModItems.ETERNAL_CHESTPLATE.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_BOOTS.get()) {
			Check = true;
		}
		// player_overlay must also be on. The checks above only ever set Check to true, so their
		// order does not matter.
		return (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).player_overlay) && Check;
	}
}
