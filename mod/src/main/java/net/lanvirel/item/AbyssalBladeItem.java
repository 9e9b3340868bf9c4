/*
 * Item that stays in use while held, running one procedure when use completes and another when the
 * holder lets go first.
 */
package net.lanvirel.item;

import net.lanvirel.procedures.AbyssalBladeOnPlayerStoppedUsingProcedure;
import net.lanvirel.procedures.AbyssalBladePlayerFinishesUsingItemProcedure;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class AbyssalBladeItem extends Item {
	public AbyssalBladeItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity livingEntity) {
		// 72000 ticks is one hour at 20 ticks per second, so in practice use ends by release
		// through releaseUsing rather than by finishing.
		return 72000;
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		// The base result is returned as is, but startUsingItem is called whatever that result
		// was, so use always begins.
		InteractionResult ar = super.use(world, entity, hand);
		entity.startUsingItem(hand);
		return ar;
	}

	@Override
	public ItemStack finishUsingItem(ItemStack itemstack, Level world, LivingEntity entity) {
		ItemStack retval = super.finishUsingItem(itemstack, world, entity);
		AbyssalBladePlayerFinishesUsingItemProcedure.execute(entity);
		return retval;
	}

	@Override
	public boolean releaseUsing(ItemStack itemstack, Level world, LivingEntity entity, int time) {
		// The procedure runs before the base release handling, and the base class's boolean is
		// what gets returned.
		AbyssalBladeOnPlayerStoppedUsingProcedure.execute(entity);
		return super.releaseUsing(itemstack, world, entity, time);
	}
}
