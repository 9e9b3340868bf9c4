// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Slots 0-8 are the hotbar, 9-35 the rest, 36-39 the armour (feet to head) and 40 the off hand, as the host numbers them.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
	public static final int INVENTORY_SIZE = 36;
	public static final int SLOT_OFFHAND = 40;
	private static final EquipmentSlot[] EQUIPMENT = { EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND };
	public final Player player;
	private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
	private int selected;

	public Inventory(Player player) {
		this.player = player;
	}

	public NonNullList<ItemStack> getNonEquipmentItems() {
		return this.items;
	}

	public int getSelectedSlot() {
		return this.selected;
	}

	public void setSelectedSlot(int slot) {
		if (slot < 0 || slot >= 9)
			throw new IllegalArgumentException("Invalid selected slot");
		this.selected = slot;
	}

	public ItemStack getSelectedItem() {
		return this.items.get(this.selected);
	}

	public void setSelectedItem(ItemStack stack) {
		this.items.set(this.selected, stack);
	}

	@Override
	public int getContainerSize() {
		return INVENTORY_SIZE + EQUIPMENT.length;
	}

	@Override
	public ItemStack getItem(int slot) {
		// A slot below 0 or above 40 throws here; Minecraft returns the empty stack.
		if (slot < INVENTORY_SIZE)
			return this.items.get(slot);
		return this.player.getItemBySlot(EQUIPMENT[slot - INVENTORY_SIZE]);
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		if (slot < INVENTORY_SIZE)
			this.items.set(slot, stack);
		else
			this.player.setItemSlot(EQUIPMENT[slot - INVENTORY_SIZE], stack);
	}

	@Override
	public ItemStack removeItem(int slot, int count) {
		ItemStack stack = this.getItem(slot);
		return stack.isEmpty() ? ItemStack.EMPTY : stack.split(count);
	}

	/**
	 * Empty here; Minecraft counts each change.
	 */
	@Override
	public void setChanged() {
	}

	/** Merges into stacks of the same item first, then fills empty slots; false if some of the stack is left. */
	public boolean add(ItemStack stack) {
		// Merging runs from slot 0 and never reaches the off hand; Minecraft tries the selected
		// slot and then the off hand first.
		for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
			ItemStack present = this.items.get(i);
			if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack) && present.getCount() < present.getMaxStackSize()) {
				int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
				present.grow(moved);
				stack.shrink(moved);
			}
		}
		for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
			if (this.items.get(i).isEmpty()) {
				this.items.set(i, stack.copy());
				stack.setCount(0);
			}
		}
		return stack.isEmpty();
	}

	// each stack ticks with its slot: the selected hotbar stack as the main hand, the rest of the 36 with none, then the
	// armour and the off hand with theirs
	public void tick() {
		for (int i = 0; i < this.getContainerSize(); i++) {
			ItemStack stack = this.getItem(i);
			if (!stack.isEmpty() && this.player.level() instanceof ServerLevel level)
				stack.getItem().inventoryTick(stack, level, this.player, i == this.selected ? EquipmentSlot.MAINHAND : i < INVENTORY_SIZE ? null : EQUIPMENT[i - INVENTORY_SIZE]);
		}
	}

	public void placeItemBackInInventory(ItemStack stack) {
		if (!this.add(stack))
			this.player.drop(stack.copy(), false);
	}

	public boolean contains(java.util.function.Predicate<ItemStack> predicate) {
		for (int i = 0; i < this.getContainerSize(); i++) {
			if (predicate.test(this.getItem(i)))
				return true;
		}
		return false;
	}
}
