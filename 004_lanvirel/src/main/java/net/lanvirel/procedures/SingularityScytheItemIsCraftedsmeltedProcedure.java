package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModEnchantments;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.LevelAccessor;

public class SingularityScytheItemIsCraftedsmeltedProcedure {
	public static void execute(LevelAccessor world, ItemStack itemstack) {
		// Every crafted scythe gets this flag and three enchantments at fixed levels 10, 2 and 3.
		itemstack.m_41784_().m_128379_("crafted", true);
		itemstack.m_41663_((Enchantment) LanvirelModEnchantments.WITHER_AURA.get(), 10);
		itemstack.m_41663_(Enchantments.f_44981_, 2);
		itemstack.m_41663_(Enchantments.f_44982_, 3);
	}
}
