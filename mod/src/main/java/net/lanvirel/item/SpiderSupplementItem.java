/*
 * Defines a rare food item worth 10 nutrition that can be eaten even at full hunger. It appends
 * two translated tooltip lines after the base ones and has no other behaviour of its own.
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
 * Food item configured in its constructor. Eating takes 40 ticks.
 */
public class SpiderSupplementItem extends Item {
	public SpiderSupplementItem(Item.Properties properties) {
		// Saturation is nutrition times modifier times 2, so 10 × 1 × 2 gives 20. alwaysEdible
		// allows eating at full hunger, and consumeSeconds(2F) gives the 40 ticks.
		super(properties.rarity(Rarity.RARE).food(new FoodProperties.Builder().nutrition(10).saturationModifier(1f).alwaysEdible().build(),
				Consumables.defaultFood().consumeSeconds(2F).build()));
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		// Base lines first, then the two keys in numbered order.
		tooltip.accept(Component.translatable("item.lanvirel.spider_supplement.description_0"));
		// A key missing from the language file shows as the raw key string.
		tooltip.accept(Component.translatable("item.lanvirel.spider_supplement.description_1"));
	}
}
