// Part of the host stand-in (NeoForge), not a host class: what the stand-in's item handlers share.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Slots that each hold one item stack. A handler reads a slot's stack and puts a new one in it; inserting and
 * extracting go by the slot's capacity and validity, and only a matching item (with its components) joins a stack.
 */
abstract class ItemStackSlots implements ResourceHandler<ItemResource> {
	abstract ItemStack stack(int index);

	/** Puts the stack in the slot; the transaction undoes that unless it is committed. */
	abstract void change(int index, ItemStack stack, TransactionContext transaction);

	@Override
	public ItemResource getResource(int index) {
		return ItemResource.of(stack(index));
	}

	@Override
	public long getAmountAsLong(int index) {
		return stack(index).getCount();
	}

	@Override
	public long getCapacityAsLong(int index, ItemResource resource) {
		return resource.isEmpty() ? 64 : resource.getMaxStackSize();
	}

	@Override
	public boolean isValid(int index, ItemResource resource) {
		return true;
	}

	@Override
	public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
		ItemStack current = stack(index);
		if (resource.isEmpty() || amount <= 0 || !isValid(index, resource) || !current.isEmpty() && !resource.matches(current))
			return 0;
		int inserted = (int) Math.min(amount, getCapacityAsLong(index, resource) - current.getCount());
		if (inserted <= 0)
			return 0;
		change(index, resource.toStack(current.getCount() + inserted), transaction);
		return inserted;
	}

	@Override
	public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
		ItemStack current = stack(index);
		if (resource.isEmpty() || amount <= 0 || current.isEmpty() || !resource.matches(current))
			return 0;
		int extracted = Math.min(amount, current.getCount());
		change(index, resource.toStack(current.getCount() - extracted), transaction);
		return extracted;
	}
}
