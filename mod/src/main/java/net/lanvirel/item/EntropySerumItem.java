/*
 * A consumable item whose constructor adds a consumable component. Its finish-using hook hands the
 * consuming entity to EntropySerumConsumedProcedure.
 */
package net.lanvirel.item;

import net.lanvirel.procedures.EntropySerumConsumedProcedure;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

/**
 * Consumed with the host's default consume settings. The procedure runs once the base finish
 * logic is done.
 */
public class EntropySerumItem extends Item {
	public EntropySerumItem(Item.Properties properties) {
		super(properties.component(DataComponents.CONSUMABLE, Consumable.builder().build()));
	}

	@Override
	public ItemStack finishUsingItem(ItemStack itemstack, Level world, LivingEntity entity) {
		// The base finish logic runs first, so the stack has already been consumed by the time the
		// procedure sees the entity.
		ItemStack retval = super.finishUsingItem(itemstack, world, entity);
		// The procedure gets only the entity, not the stack or level, and cannot change what is
		// returned.
		EntropySerumConsumedProcedure.execute(entity);
		return retval;
	}
}
