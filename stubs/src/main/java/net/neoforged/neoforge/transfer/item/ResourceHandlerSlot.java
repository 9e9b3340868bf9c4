// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;

/**
 * A menu slot showing one index of a resource handler. It has no vanilla container: it reads the handler, and
 * writes through the setter it is given. The menu may change the stack it shows in place; setChanged writes it back.
 */
public class ResourceHandlerSlot extends Slot {
	@FunctionalInterface
	public interface Setter {
		void set(int index, ItemResource resource, int amount);
	}

	private final ResourceHandler<ItemResource> handler;
	private final Setter setter;
	private final int index;
	private ItemStack stack = ItemStack.EMPTY;

	public ResourceHandlerSlot(ResourceHandler<ItemResource> handler, Setter setter, int index, int x, int y) {
		super(null, index, x, y);
		this.handler = handler;
		this.setter = setter;
		this.index = index;
	}

	@Override
	public ItemStack getItem() {
		// the same stack again while the handler still holds what it shows
		ItemStack stored = ItemUtil.getStack(handler, index);
		if (!ItemStack.matches(stored, stack))
			stack = stored;
		return stack;
	}

	@Override
	public void set(ItemStack stack) {
		this.stack = stack;
		setChanged();
	}

	@Override
	public void setChanged() {
		setter.set(index, ItemResource.of(stack), stack.getCount());
	}

	@Override
	public boolean mayPlace(ItemStack stack) {
		return !stack.isEmpty() && handler.isValid(index, ItemResource.of(stack));
	}

	@Override
	public int getMaxStackSize() {
		return (int) Math.min(Integer.MAX_VALUE, handler.getCapacityAsLong(index, ItemResource.EMPTY));
	}

	@Override
	public int getMaxStackSize(ItemStack stack) {
		return (int) Math.min(Integer.MAX_VALUE, handler.getCapacityAsLong(index, ItemResource.of(stack)));
	}

	@Override
	public ItemStack remove(int amount) {
		ItemStack taken = getItem().split(amount);
		setChanged();
		return taken;
	}
}
