/*
 * Item that runs CrawlingCakeItemInHandTickProcedure on every inventory tick while it sits in the
 * holder's main hand. The base tick runs first.
 */
package net.lanvirel.item;

import javax.annotation.Nullable;

import net.lanvirel.procedures.CrawlingCakeItemInHandTickProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CrawlingCakeItem extends Item {
	public CrawlingCakeItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public void inventoryTick(ItemStack itemstack, ServerLevel world, Entity entity, @Nullable EquipmentSlot equipmentSlot) {
		super.inventoryTick(itemstack, world, entity, equipmentSlot);
		// Any other slot, including the offhand, and a null slot skip the procedure. The
		// ServerLevel parameter means this check runs on the server.
		if (equipmentSlot == EquipmentSlot.MAINHAND)
			CrawlingCakeItemInHandTickProcedure.execute(entity, itemstack);
	}
}
