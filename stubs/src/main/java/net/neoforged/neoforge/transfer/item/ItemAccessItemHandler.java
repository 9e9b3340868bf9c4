// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * The items kept in an item's container component, a fixed number of slots. Every change writes a new component
 * onto the accessed stack.
 */
public class ItemAccessItemHandler extends ItemStackSlots {
	private final ItemAccess itemAccess;
	private final DataComponentType<ItemContainerContents> component;
	private final int size;

	public ItemAccessItemHandler(ItemAccess itemAccess, DataComponentType<ItemContainerContents> component, int size) {
		this.itemAccess = itemAccess;
		this.component = component;
		this.size = size;
	}

	private List<ItemStack> stacks() {
		ItemContainerContents contents = itemAccess.getStack().getOrDefault(component, ItemContainerContents.EMPTY);
		List<ItemStack> stacks = new ArrayList<>(size);
		for (int i = 0; i < size; i++)
			stacks.add(i < contents.getSlots() ? contents.getStackInSlot(i) : ItemStack.EMPTY);
		return stacks;
	}

	@Override
	ItemStack stack(int index) {
		return stacks().get(index);
	}

	@Override
	void change(int index, ItemStack stack, TransactionContext transaction) {
		ItemStack holder = itemAccess.getStack();
		ItemContainerContents previous = holder.get(component);
		List<ItemStack> stacks = stacks();
		stacks.set(index, stack);
		holder.set(component, ItemContainerContents.fromItems(stacks));
		transaction.addRollback(() -> holder.set(component, previous));
	}

	@Override
	public int size() {
		return size;
	}
}
