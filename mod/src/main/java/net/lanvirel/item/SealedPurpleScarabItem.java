/*
 * Defines a rare item that stacks to 10 and adds three translated tooltip lines after the base
 * ones. It has no other behaviour of its own.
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
public class SealedPurpleScarabItem extends Item {
	public SealedPurpleScarabItem(Item.Properties properties) {
		// Caps each stack at 10, and rare rarity colours the item's displayed name.
		super(properties.stacksTo(10).rarity(Rarity.RARE));
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		// Appended after whatever the base class added, description_0 first.
		tooltip.accept(Component.translatable("item.lanvirel.sealed_purple_scarab.description_0"));
		// A key with no language-file entry is displayed as the key string itself.
		tooltip.accept(Component.translatable("item.lanvirel.sealed_purple_scarab.description_1"));
		tooltip.accept(Component.translatable("item.lanvirel.sealed_purple_scarab.description_2"));
	}
}
