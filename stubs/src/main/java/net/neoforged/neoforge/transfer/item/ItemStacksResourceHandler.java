// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A fixed number of item stacks.
 */
public class ItemStacksResourceHandler extends ItemStackSlots {
	private final List<ItemStack> stacks;

	public ItemStacksResourceHandler(int size) {
		this.stacks = new ArrayList<>(size);
		for (int i = 0; i < size; i++)
			stacks.add(ItemStack.EMPTY);
	}

	public void set(int index, ItemResource resource, int amount) {
		stacks.set(index, resource.toStack(amount));
	}

	@Override
	public int size() {
		return stacks.size();
	}

	@Override
	ItemStack stack(int index) {
		return stacks.get(index);
	}

	@Override
	void change(int index, ItemStack stack, TransactionContext transaction) {
		ItemStack previous = stacks.get(index);
		stacks.set(index, stack);
		transaction.addRollback(() -> stacks.set(index, previous));
	}
}
