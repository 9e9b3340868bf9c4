/*
 * On every inventory tick this item hands its holder to a shared procedure. The same procedure is
 * also used by the pack item.
 */
package net.lanvirel.item;

import javax.annotation.Nullable;

import net.lanvirel.procedures.PlaceholderSatchelItemInInventoryTickProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Swapped for its real item by the procedure, which handles both the placeholder pack and the
 * placeholder satchel.
 */
public class PlaceholderSatchelItem extends Item {
	public PlaceholderSatchelItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public void inventoryTick(ItemStack itemstack, ServerLevel world, Entity entity, @Nullable EquipmentSlot equipmentSlot) {
		// The base tick runs first; the procedure then gets only the entity, not this stack or the
		// slot.
		super.inventoryTick(itemstack, world, entity, equipmentSlot);
		// Runs on each tick the stack sits in an entity's inventory, so any work here repeats
		// every tick.
		PlaceholderSatchelItemInInventoryTickProcedure.execute(entity);
	}
}
