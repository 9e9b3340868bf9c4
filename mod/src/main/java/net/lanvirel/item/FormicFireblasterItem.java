/*
 * A hold-to-use item. Right-click starts use and runs a procedure, and releasing runs another. A
 * third procedure runs on every inventory tick with the holder and the stack.
 */
package net.lanvirel.item;

import javax.annotation.Nullable;

import net.lanvirel.procedures.FormicFireblasterItemInInventoryTickProcedure;
import net.lanvirel.procedures.FormicFireblasterOnPlayerStoppedUsingProcedure;
import net.lanvirel.procedures.FormicFireblasterRightclickProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Held in use until released: the right-click procedure raises the firing flag and the
 * stopped-using procedure lowers it.
 */
public class FormicFireblasterItem extends Item {
	public FormicFireblasterItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity livingEntity) {
		// 72000 ticks is one hour at 20 ticks per second, long enough that use in practice ends
		// only when the player releases.
		return 72000;
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult ar = super.use(world, entity, hand);
		// Use starts before the procedure runs, so the entity is already using the item when the
		// procedure sees it.
		entity.startUsingItem(hand);
		FormicFireblasterRightclickProcedure.execute(entity);
		return ar;
	}

	@Override
	public boolean releaseUsing(ItemStack itemstack, Level world, LivingEntity entity, int time) {
		// The stop procedure runs before the base release logic, and its result is not used.
		FormicFireblasterOnPlayerStoppedUsingProcedure.execute(entity);
		return super.releaseUsing(itemstack, world, entity, time);
	}

	@Override
	public void inventoryTick(ItemStack itemstack, ServerLevel world, Entity entity, @Nullable EquipmentSlot equipmentSlot) {
		super.inventoryTick(itemstack, world, entity, equipmentSlot);
		// Runs after the base tick; the parameter type means this hook gets a server level.
		FormicFireblasterItemInInventoryTickProcedure.execute(entity, itemstack);
	}
}
