// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
	public final NonNullList<Slot> slots = NonNullList.create();
	private final MenuType<?> menuType;
	public final int containerId;

	protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
		this.menuType = menuType;
		this.containerId = containerId;
	}

	public MenuType<?> getType() {
		return this.menuType;
	}

	protected Slot addSlot(Slot slot) {
		slot.index = this.slots.size();
		this.slots.add(slot);
		return slot;
	}

	public abstract ItemStack quickMoveStack(Player player, int index);

	// a click sent from the player's screen: a shift-click moves the slot's stack again while it moves some and the same item stays
	public void clicked(int slotId, int button, ClickType clickType, Player player) {
		Slot slot = this.slots.get(slotId);
		// the drop key over a slot throws one, or with the control key the whole stack
		if (clickType == ClickType.THROW) {
			// Takes straight from the slot, skipping the pickup check and onTake that the game's
			// throw goes through safeTake for.
			if (slot.hasItem())
				player.drop(slot.remove(button == 0 ? 1 : slot.getItem().getCount()), true);
			return;
		}
		ItemStack moved = this.quickMoveStack(player, slotId);
		while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved))
			moved = this.quickMoveStack(player, slotId);
	}

	public abstract boolean stillValid(Player player);

	protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
		return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
	}

	public void removed(Player player) {
	}

	protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
		boolean moved = false;
		// first onto stacks of the same kind, then into empty slots
		for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
			for (int i = backwards ? end - 1 : start; backwards ? i >= start : i < end; i += backwards ? -1 : 1) {
				if (stack.isEmpty())
					break;
				Slot slot = this.slots.get(i);
				ItemStack there = slot.getItem();
				if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
					int room = slot.getMaxStackSize(there) - there.getCount();
					if (room > 0) {
						int n = Math.min(room, stack.getCount());
						there.grow(n);
						stack.shrink(n);
						slot.setChanged();
						moved = true;
					}
				} else if (pass == 1 && there.isEmpty() && slot.mayPlace(stack)) {
					int n = Math.min(slot.getMaxStackSize(stack), stack.getCount());
					slot.setByPlayer(stack.split(n));
					moved = true;
					break;
				}
			}
		}
		return moved;
	}
}
