/*
 * Defines a plain uncommon item with no use behaviour of its own, only a stack limit and three
 * translated tooltip lines.
 */
package net.lanvirel.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class SealedGreenGoldScarabItem extends Item {
	public SealedGreenGoldScarabItem(Item.Properties properties) {
		// A stack holds at most 10 items, fewer than the usual 64.
		super(properties.stacksTo(10).rarity(Rarity.UNCOMMON));
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// The three keys follow the base tooltip lines in order and are resolved from the language
		// files at display time.
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		tooltip.accept(Component.translatable("item.lanvirel.sealed_green_gold_scarab.description_0"));
		tooltip.accept(Component.translatable("item.lanvirel.sealed_green_gold_scarab.description_1"));
		tooltip.accept(Component.translatable("item.lanvirel.sealed_green_gold_scarab.description_2"));
	}
}
