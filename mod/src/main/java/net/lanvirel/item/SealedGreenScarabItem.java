/*
 * Defines an uncommon item that stacks to 10 and adds three translated tooltip lines to the base
 * behaviour. It has no glint, use or food settings of its own.
 */
package net.lanvirel.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Plain item that only adds tooltip lines to the base behaviour.
 */
public class SealedGreenScarabItem extends Item {
	public SealedGreenScarabItem(Item.Properties properties) {
		// Caps each stack at 10, and uncommon rarity sets the colour of the item's name.
		super(properties.stacksTo(10).rarity(Rarity.UNCOMMON));
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		// Three keys appended after the base lines, in numbered order.
		tooltip.accept(Component.translatable("item.lanvirel.sealed_green_scarab.description_0"));
		// Any key missing from the language file is shown as the raw key text.
		tooltip.accept(Component.translatable("item.lanvirel.sealed_green_scarab.description_1"));
		tooltip.accept(Component.translatable("item.lanvirel.sealed_green_scarab.description_2"));
	}
}
