/*
 * Defines a plain rare item whose only behaviour is a stack limit and three translated tooltip
 * lines. Using it falls through to the base item.
 */
package net.lanvirel.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class SealedIridescentScarabItem extends Item {
	public SealedIridescentScarabItem(Item.Properties properties) {
		// A stack holds at most 10, and the rare rarity changes the colour of the name.
		super(properties.stacksTo(10).rarity(Rarity.RARE));
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// The base lines are kept first, and the three keys are appended after them in order.
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		tooltip.accept(Component.translatable("item.lanvirel.sealed_iridescent_scarab.description_0"));
		tooltip.accept(Component.translatable("item.lanvirel.sealed_iridescent_scarab.description_1"));
		tooltip.accept(Component.translatable("item.lanvirel.sealed_iridescent_scarab.description_2"));
	}
}
