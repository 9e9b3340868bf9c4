/*
 * Fuel item that gives one fixed burn time to every stack.
 */
package net.lanvirel.item;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.FuelValues;

public class ScorchChargeItem extends Item {
	public ScorchChargeItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * The stack, recipe type and fuel table are all ignored, so any furnace that asks gets the
	 * same value.
	 */
	@Override
	public int getBurnTime(ItemStack itemstack, @Nullable RecipeType<?> recipeType, FuelValues fuelValues) {
		// Burn time in ticks: 20,000 / 200 per smelt = 100 items.
		return 20000;
	}
}
