// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * The items kept in an item's container component, a fixed number of slots. Every change writes a new component
 * onto the accessed stack.
 */
public class ItemAccessItemHandler implements ResourceHandler<ItemResource> {
	protected final ItemAccess itemAccess;
	protected final DataComponentType<ItemContainerContents> component;
	protected final int size;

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

	private void change(int index, ItemStack stack, TransactionContext transaction) {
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

	@Override
	public ItemResource getResource(int index) {
		return ItemResource.of(stacks().get(index));
	}

	@Override
	public long getAmountAsLong(int index) {
		return stacks().get(index).getCount();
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
		ItemStack current = stacks().get(index);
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
		ItemStack current = stacks().get(index);
		if (resource.isEmpty() || amount <= 0 || current.isEmpty() || !resource.matches(current))
			return 0;
		int extracted = Math.min(amount, current.getCount());
		change(index, resource.toStack(current.getCount() - extracted), transaction);
		return extracted;
	}
}
