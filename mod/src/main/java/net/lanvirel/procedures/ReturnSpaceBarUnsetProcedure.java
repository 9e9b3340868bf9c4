/*
 * Decides whether an entity meets a combined condition. The player_overlay variable must be set,
 * and at least one of three checks must pass: riding one of seven listed mount classes, holding
 * ABYSS_ASCENDANT, or wearing one of the listed boots or the ETERNAL_CHESTPLATE. Each check can
 * only set bufferCheck to true and none clears it. The checks therefore act as an OR, and their
 * order does not change the result.
 */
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
	 * Returns false for a null entity before any variable lookup. Otherwise it reads
	 * player_overlay and joins it with bufferCheck, so a false overlay gives false even when a
	 * check passed.
	 */
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		boolean bufferCheck = false;
		bufferCheck = false;
		// getVehicle() is null-checked before the instanceof chain and must be one of the seven
		// listed entity classes.
		if (entity.isPassenger() && entity.getVehicle() != null && (entity.getVehicle() instanceof ButterflyBewitcherGiantEntity || entity.getVehicle() instanceof TamedTarantulaEntity
				|| entity.getVehicle() instanceof MantisMutilatorEntity || entity.getVehicle() instanceof SpiderMothSummonEntity || entity.getVehicle() instanceof WebHarnessEntity
				|| entity.getVehicle() instanceof TormentorSummonEntity || entity.getVehicle() instanceof SpiderLungerEntity)) {
			// Riding one of these mounts is enough on its own, because the hand and armour checks
			// below cannot reset the flag.
			bufferCheck = true;
		}
		// Either hand holding ABYSS_ASCENDANT counts. Non-living entities fall back to
		// ItemStack.EMPTY, so they never match.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.ABYSS_ASCENDANT.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.ABYSS_ASCENDANT.get()) {
			bufferCheck = true;
		}
		// Six of the seven tests read the FEET slot: five boots plus IMMORTAL_BOOTS. Only
		// ETERNAL_CHESTPLATE is checked in the CHEST slot.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.JUGGERNAUT_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.SPACETIME_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == LanvirelModItems.ETERNAL_CHESTPLATE.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_BOOTS.get()) {
			bufferCheck = true;
		}
		// With no variables attached, new PlayerVariables supply the default player_overlay.
		return (entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).player_overlay && bufferCheck;
	}
}
