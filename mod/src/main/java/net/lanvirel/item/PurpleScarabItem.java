/*
 * Defines a single-stack item that is held in use with the bow pose and has tooltip text from
 * three translation keys. A right-click begins the use directly, and letting go runs a shared
 * animation procedure ahead of the base release handling. The class stores no state.
 */
package net.lanvirel.item;

import java.util.function.Consumer;

import net.lanvirel.procedures.RequiredForAnimProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class PurpleScarabItem extends Item {
	public PurpleScarabItem(Item.Properties properties) {
		// The stack size is one, and the rarity colours the item name.
		super(properties.stacksTo(1).rarity(Rarity.RARE));
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack itemstack) {
		return ItemUseAnimation.BOW;
	}

	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity livingEntity) {
		return 1;
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// The base tooltip lines are kept first. The three keys follow in order and are resolved
		// from the language files at display time.
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		tooltip.accept(Component.translatable("item.lanvirel.purple_scarab.description_0"));
		tooltip.accept(Component.translatable("item.lanvirel.purple_scarab.description_1"));
		tooltip.accept(Component.translatable("item.lanvirel.purple_scarab.description_2"));
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult retval = super.use(world, entity, hand);
		// Use begins regardless of the base result, which is returned as it is.
		entity.startUsingItem(hand);
		return retval;
	}

	@Override
	public boolean releaseUsing(ItemStack itemstack, Level world, LivingEntity entity, int time) {
		// The procedure takes no arguments, so it behaves the same for any stack, level or holder.
		RequiredForAnimProcedure.execute();
		return super.releaseUsing(itemstack, world, entity, time);
	}
}
