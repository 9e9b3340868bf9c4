// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A vanilla container seen as a resource handler; changes go straight to the container's slots.
 */
public class VanillaContainerWrapper extends ItemStackSlots {
	private final Container container;

	private VanillaContainerWrapper(Container container) {
		this.container = container;
	}

	public static ResourceHandler<ItemResource> of(Container container) {
		return new VanillaContainerWrapper(container);
	}

	@Override
	public int size() {
		return container.getContainerSize();
	}

	@Override
	ItemStack stack(int index) {
		return container.getItem(index);
	}

	@Override
	public long getCapacityAsLong(int index, ItemResource resource) {
		return Math.min(container.getMaxStackSize(), resource.isEmpty() ? 64 : resource.getMaxStackSize());
	}

	@Override
	public boolean isValid(int index, ItemResource resource) {
		return container.canPlaceItem(index, resource.toStack(1));
	}

	@Override
	void change(int index, ItemStack stack, TransactionContext transaction) {
		ItemStack previous = container.getItem(index).copy();
		container.setItem(index, stack);
		transaction.addRollback(() -> container.setItem(index, previous));
	}
}
