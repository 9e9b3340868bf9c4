// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.transfer.item;

import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.resource.Resource;

/**
 * An item with its components, without a count.
 */
public final class ItemResource implements Resource {
	public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);
	private final ItemStack prototype;

	private ItemResource(ItemStack prototype) {
		this.prototype = prototype;
	}

	public static ItemResource of(ItemStack stack) {
		return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
	}

	@Override
	public boolean isEmpty() {
		return prototype.isEmpty();
	}

	public Item getItem() {
		return prototype.getItem();
	}

	public int getMaxStackSize() {
		return prototype.getMaxStackSize();
	}

	public boolean matches(ItemStack stack) {
		return isEmpty() ? stack.isEmpty() : ItemStack.isSameItemSameComponents(prototype, stack);
	}

	public ItemStack toStack(int count) {
		return isEmpty() || count <= 0 ? ItemStack.EMPTY : prototype.copyWithCount(count);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ItemResource other && (isEmpty() ? other.isEmpty() : other.matches(prototype));
	}

	@Override
	public int hashCode() {
		return isEmpty() ? 0 : Objects.hashCode(getItem());
	}
}
