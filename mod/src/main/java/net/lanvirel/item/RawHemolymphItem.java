/*
 * Defines a rare food item worth 5 nutrition that can be eaten even when the hunger bar is full.
 * It adds three translated tooltip lines after the base ones and keeps the base item's behaviour
 * otherwise.
 */
package net.lanvirel.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Food item configured in its constructor. Eating takes 20 ticks.
 */
public class RawHemolymphItem extends Item {
	public RawHemolymphItem(Item.Properties properties) {
		// Saturation is nutrition times modifier times 2, so 5 × 0.3 × 2 gives 3.0. alwaysEdible
		// lets it be eaten at full hunger, and consumeSeconds(1F) gives the 20 ticks.
		super(properties.rarity(Rarity.RARE).food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.3f).alwaysEdible().build(),
				Consumables.defaultFood().consumeSeconds(1F).build()));
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		// Three keys appended after the base lines, in numbered order.
		tooltip.accept(Component.translatable("item.lanvirel.raw_hemolymph.description_0"));
		// A key missing from the language file shows as the raw key string.
		tooltip.accept(Component.translatable("item.lanvirel.raw_hemolymph.description_1"));
		tooltip.accept(Component.translatable("item.lanvirel.raw_hemolymph.description_2"));
	}
}
