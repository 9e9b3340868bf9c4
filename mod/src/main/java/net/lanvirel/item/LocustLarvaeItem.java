/*
 * Defines an edible item with small food values and two translated tooltip lines, and all of its
 * eating behaviour comes from the base food handling.
 */
package net.lanvirel.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Food item configured entirely in its constructor; eating takes 40 ticks. It adds no use or
 * finish handler of its own.
 */
public class LocustLarvaeItem extends Item {
	public LocustLarvaeItem(Item.Properties properties) {
		// The builder derives saturation as nutrition times modifier times two, so 2 × 0.3 × 2
		// gives 1.2 saturation along with 2 hunger points.
		super(properties.food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build(),
				Consumables.defaultFood().consumeSeconds(2F).build()));
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		// The two keys are appended after the base lines, and each is resolved from the language
		// files when shown.
		tooltip.accept(Component.translatable("item.lanvirel.locust_larvae.description_0"));
		tooltip.accept(Component.translatable("item.lanvirel.locust_larvae.description_1"));
	}
}
