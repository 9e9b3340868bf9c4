/*
 * A container menu over 27 item slots plus the player's inventory. The constructor chooses where
 * the 27 slots live: in the held item's handler when the extra data names a hand and the
 * capability exists, otherwise in a private handler owned by the menu. Slot writes go through
 * setItemInSlot, stillValid ties a bound menu to the hand stack, and removed hands an unbound
 * menu's items back.
 */
package net.lanvirel.world.inventory;

import net.lanvirel.init.LanvirelModMenus;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemUtil;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * The prowler pack's 27-slot menu. It reads the same extra data as SuperBackpackMenu (a block
 * position, then the hand byte) and binds to the held pack's item capability. Menu slots 0-26 are
 * the pack, 27-62 the player's inventory.
 */
public class BackpackMenu extends AbstractContainerMenu {
	public final Player entity;
	private ResourceHandler<ItemResource> internal;
	private boolean bound = false;
	/**
	 * Compared by reference in stillValid, so an equal copy of the stack does not count.
	 */
	private ItemStack boundItem = ItemStack.EMPTY;
	/**
	 * 0 selects the main hand; any other byte value selects the offhand.
	 */
	private int hand;

	public BackpackMenu(int id, Inventory inv, FriendlyByteBuf extraData) {
		super(LanvirelModMenus.BACKPACK.get(), id);
		this.entity = inv.player;
		this.internal = new ItemStacksResourceHandler(27);
		if (extraData != null) {
			// The position is read only to advance past it; its value is discarded.
			extraData.readBlockPos();
			// Only exactly one remaining byte is taken as the hand; any other remainder leaves the
			// menu unbound with hand 0.
			if (extraData.readableBytes() == 1) {
				this.hand = extraData.readByte();
				this.boundItem = this.hand == 0 ? this.entity.getMainHandItem() : this.entity.getOffhandItem();
				// The access points at the selected hotbar slot or the offhand slot, so the
				// handler's changes land in that inventory slot.
				ResourceHandler<ItemResource> cap = this.boundItem.getCapability(Capabilities.Item.ITEM,
						ItemAccess.forPlayerSlot(this.entity, this.hand == 0 ? this.entity.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND));
				if (cap != null) {
					this.internal = cap;
					this.bound = true;
				}
			}
		}
		// Example: row 1, column 2 is handler index 11 at x 44, y 36.
		for (int row = 0; row < 3; ++row)
			for (int column = 0; column < 9; ++column)
				this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, column + row * 9, 8 + column * 18, 18 + row * 18));
		for (int row = 0; row < 3; ++row)
			for (int column = 0; column < 9; ++column)
				this.addSlot(new Slot(inv, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
		// Hotbar slots 0-8 become menu slots 54-62, after the main inventory's slots 9-35 at menu
		// slots 27-53.
		for (int column = 0; column < 9; ++column)
			this.addSlot(new Slot(inv, column, 8 + column * 18, 142));
	}

	private void setItemInSlot(int index, ItemResource resource, int amount) {
		if (this.internal instanceof ItemStacksResourceHandler handler) {
			handler.set(index, resource, amount);
		} else {
			// The old content is extracted in full before the new one is inserted, and both happen
			// in one transaction that is committed only after the two steps.
			try (Transaction tx = Transaction.openRoot()) {
				if (!this.internal.getResource(index).isEmpty())
					this.internal.extract(index, this.internal.getResource(index), this.internal.getAmountAsInt(index), tx);
				if (!resource.isEmpty() && amount > 0)
					this.internal.insert(index, resource, amount, tx);
				tx.commit();
			}
		}
	}

	/**
	 * A bound menu stays open only while the same stack is still in the hand it was opened from.
	 */
	@Override
	public boolean stillValid(Player player) {
		if (this.bound)
			return this.boundItem == (this.hand == 0 ? this.entity.getMainHandItem() : this.entity.getOffhandItem());
		return true;
	}

	/**
	 * Pack slots go to the player's inventory, player slots go to the pack.
	 */
	@Override
	public ItemStack quickMoveStack(Player playerIn, int index) {
		ItemStack result = ItemStack.EMPTY;
		Slot slot = this.slots.get(index);
		if (slot != null && slot.hasItem()) {
			ItemStack stack = slot.getItem();
			result = stack.copy();
			if (index < 27) {
				if (!this.moveItemStackTo(stack, 27, this.slots.size(), true))
					return ItemStack.EMPTY;
			} else if (!this.moveItemStackTo(stack, 0, 27, false)) {
				return ItemStack.EMPTY;
			}
			if (stack.isEmpty())
				slot.setByPlayer(ItemStack.EMPTY);
			else
				slot.setChanged();
		}
		return result;
	}

	/**
	 * An unbound menu has nowhere to keep its contents, so they go back to the player.
	 */
	@Override
	public void removed(Player playerIn) {
		super.removed(playerIn);
		if (this.bound || !(playerIn instanceof ServerPlayer))
			return;
		for (int i = 0; i < this.internal.size(); ++i) {
			playerIn.getInventory().placeItemBackInInventory(ItemUtil.getStack(this.internal, i));
			// Clearing each slot after handing it back keeps the same items from being returned
			// twice.
			this.setItemInSlot(i, ItemResource.EMPTY, 0);
		}
	}
}
