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

/**
 * Returns true only when player_overlay is set and at least one of the three checks below holds.
 * Each check can only set bufferCheck, never clear it, so their order does not matter.
 */
public class ReturnSpaceBarUnsetProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		boolean bufferCheck = false;
		bufferCheck = false;
		// m_20202_() is null-checked before the instanceof chain and must be one of the seven
		// listed entity classes.
		if (entity.m_20159_() && entity.m_20202_() != null && (entity.m_20202_() instanceof ButterflyBewitcherGiantEntity || entity.m_20202_() instanceof TamedTarantulaEntity
				|| entity.m_20202_() instanceof MantisMutilatorEntity || entity.m_20202_() instanceof SpiderMothSummonEntity || entity.m_20202_() instanceof WebHarnessEntity
				|| entity.m_20202_() instanceof TormentorSummonEntity || entity.m_20202_() instanceof SpiderLungerEntity)) {
			bufferCheck = true;
		}
		// Either hand holding ABYSS_ASCENDANT counts. Non-living entities fall back to
		// ItemStack.f_41583_, so they never match.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.ABYSS_ASCENDANT.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.m_21206_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.ABYSS_ASCENDANT.get()) {
			bufferCheck = true;
		}
		// Every item here is checked in the FEET slot except ETERNAL_CHESTPLATE, which is checked
		// in CHEST.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_).m_41720_() == LanvirelModItems.CHITIN_ARMOUR_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_).m_41720_() == LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_).m_41720_() == LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_).m_41720_() == LanvirelModItems.JUGGERNAUT_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_).m_41720_() == LanvirelModItems.SPACETIME_BOOTS.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.CHEST) : ItemStack.f_41583_).m_41720_() == LanvirelModItems.ETERNAL_CHESTPLATE.get()
				|| (entity instanceof LivingEntity _livEnt ? _livEnt.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_).m_41720_() == LanvirelModItems.IMMORTAL_BOOTS.get()) {
			bufferCheck = true;
		}
		// With no capability attached, a new PlayerVariables supplies the default player_overlay.
		return (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(new LanvirelModVariables.PlayerVariables())).player_overlay && bufferCheck;
	}
}
