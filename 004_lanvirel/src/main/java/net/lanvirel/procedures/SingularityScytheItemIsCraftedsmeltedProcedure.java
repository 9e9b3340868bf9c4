package net.lanvirel.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.LevelAccessor;

public class SingularityScytheItemIsCraftedsmeltedProcedure {
	/**
	 * Marks the stack as crafted and enchants it: wither_aura 10, Fire Aspect 2, Looting 3.
	 * getOrThrow throws if lanvirel:wither_aura is missing from this world's enchantment registry.
	 */
	public static void execute(LevelAccessor world, ItemStack itemstack) {
		String _extraTagName = "crafted";
		boolean _extraTagValue = true;
		CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putBoolean(_extraTagName, _extraTagValue));
		itemstack.enchant(world.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse("lanvirel:wither_aura"))), (int) 10);
		itemstack.enchant(world.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FIRE_ASPECT), (int) 2);
		itemstack.enchant(world.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING), (int) 3);
	}
}
