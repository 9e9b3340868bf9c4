/*
 * Item whose tooltip adds text from TrophyItemSpecialInformationProcedure after the default lines.
 */
package net.lanvirel.item;

import java.util.function.Consumer;

import net.lanvirel.procedures.TrophyItemSpecialInformationProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class TrophyItemItem extends Item {
	public TrophyItemItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// The default tooltip lines are added first, so the procedure's lines always follow them.
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		// The procedure's text is split at its line breaks, one tooltip line each.
		String hoverText = TrophyItemSpecialInformationProcedure.execute(itemstack);
		// A null result adds nothing. An empty string still adds one empty line, because split
		// returns the whole string when there is no match.
		if (hoverText != null) {
			// For example, "A\nB" gives the lines "A" and "B", while "A\n" gives only "A", because
			// split drops trailing empty strings.
			for (String line : hoverText.split("\n")) {
				tooltip.accept(Component.literal(line));
			}
		}
	}
}
