/*
 * Connects item events to the scythe's procedures. Use starts a hold and runs the right-click
 * procedure with the player and held stack. Swings and hits pass the entity and stack on, release
 * calls its procedure with no arguments, and crafting passes the crafter's level. Every override
 * returns exactly what the base method returned, so the procedures add effects without changing
 * the vanilla results.
 */
package net.lanvirel.item;

import net.lanvirel.procedures.SingularityScytheEntitySwingsItemProcedure;
import net.lanvirel.procedures.SingularityScytheItemIsCraftedsmeltedProcedure;
import net.lanvirel.procedures.SingularityScytheLivingEntityIsHitWithItemProcedure;
import net.lanvirel.procedures.SingularityScytheOnPlayerStoppedUsingProcedure;
import net.lanvirel.procedures.SingularityScytheRightclickedProcedure;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Held in use until released. Right click, swing, hit, release and crafting each run the scythe's
 * procedure after the base behaviour.
 */
public class SingularityScytheItem extends Item {
	public SingularityScytheItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity livingEntity) {
		// 72000 ticks is one hour at 20 ticks per second, so in practice a hold ends only when it
		// is released.
		return 72000;
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult ar = super.use(world, entity, hand);
		// Without startUsingItem no hold begins, and releaseUsing would never be reached.
		entity.startUsingItem(hand);
		// The stack is read back from the hand instead of being passed in, since use receives no
		// stack.
		SingularityScytheRightclickedProcedure.execute(entity, entity.getItemInHand(hand));
		return ar;
	}

	@Override
	public boolean onEntitySwing(ItemStack itemstack, LivingEntity entity, InteractionHand hand) {
		boolean retval = super.onEntitySwing(itemstack, entity, hand);
		SingularityScytheEntitySwingsItemProcedure.execute(entity.level(), entity, itemstack);
		return retval;
	}

	@Override
	public void hurtEnemy(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
		super.hurtEnemy(itemstack, entity, sourceentity);
		// Only the struck entity and the stack reach the procedure; the attacker in sourceentity
		// is not passed on.
		SingularityScytheLivingEntityIsHitWithItemProcedure.execute(entity, itemstack);
	}

	@Override
	public boolean releaseUsing(ItemStack itemstack, Level world, LivingEntity entity, int time) {
		// This hook runs its procedure before the base call and passes it no stack, level or
		// entity.
		SingularityScytheOnPlayerStoppedUsingProcedure.execute();
		return super.releaseUsing(itemstack, world, entity, time);
	}

	@Override
	public void onCraftedBy(ItemStack itemstack, Player entity) {
		super.onCraftedBy(itemstack, entity);
		// The level comes from the crafting player, so this runs wherever onCraftedBy is called
		// for that player.
		SingularityScytheItemIsCraftedsmeltedProcedure.execute(entity.level(), itemstack);
	}
}
