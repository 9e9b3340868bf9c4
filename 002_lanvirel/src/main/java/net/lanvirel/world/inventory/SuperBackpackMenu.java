/*
 * A container menu pairs a 93-slot container with the player's inventory. Its first 84 slots form
 * a free grid of four rows of 21, and slots 84 to 92 each accept exactly one item. The player's
 * main inventory follows at menu indices 93 to 119 and the hotbar at 120 to 128. The constructors
 * read a position from the buffer and, from the bytes left after it, bind the menu to a held item,
 * an entity or a container block, and stillValid checks that binding to decide when the menu
 * closes. quickMoveStack and the overridden moveItemStackTo move stacks between the menu slots and
 * the player slots, while screenInit registers an end-of-tick hook that runs a procedure for every
 * player who has this menu open.
 */
package net.lanvirel.world.inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.lanvirel.event.PlayerEvents;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModMenus;
import net.lanvirel.procedures.SuperBackpackWhileThisGUIIsOpenTickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Menu whose slot order (93 container slots, then 27 inventory slots, then 9 hotbar slots) is what
 * the fixed indices 93 and 120 in quickMoveStack depend on.
 */
public class SuperBackpackMenu extends AbstractContainerMenu implements LanvirelModMenus.MenuAccessor {
	/**
	 * Shared key/value state for the menu, capped at 105 distinct keys: putting a new key once 105
	 * exist stores nothing and returns null, while an existing key can still be overwritten at any
	 * size.
	 */
	public final Map<String, Object> menuState = new HashMap<>() {
		@Override
		public Object put(String key, Object value) {
			if (!containsKey(key) && size() >= 105)
				return null;
			return super.put(key, value);
		}
	};
	public final Level world;
	public final Player entity;
	/**
	 * Menu position; it stays 0,0,0 until a public constructor assigns it after the private
	 * constructor has already run.
	 */
	public int x, y, z;
	/**
	 * Stays NULL unless a position is known; stillValid passes it to the block-reach check when
	 * the menu is bound to a block entity.
	 */
	private ContainerLevelAccess access = ContainerLevelAccess.NULL;
	/**
	 * Backing container for menu slots 0 to 92; the slot index in this menu equals the container
	 * index because these slots are added first.
	 */
	private final Container inventory;
	/**
	 * Only container slots 0 to 92, keyed by container index; the player inventory slots are never
	 * put here.
	 */
	private final Map<Integer, Slot> customSlots = new HashMap<>();
	/**
	 * Set only when one of the three binding branches in the buffer constructor succeeds;
	 * stillValid consults the bound* fields only while this is true.
	 */
	private boolean bound = false;
	private Supplier<Boolean> boundItemMatcher = null;
	private Entity boundEntity = null;
	private BlockEntity boundBlockEntity = null;
	/**
	 * Exact stack object held in the bound hand; quickMoveStack and clicked compare against it by
	 * reference to keep that stack from entering the menu.
	 */
	private ItemStack boundItem = null;

	/**
	 * Opened without a buffer, so the menu is never bound and stillValid falls through to the
	 * container check. The position is the player's coordinates cast to int, which truncates
	 * toward zero, so an x of -3.7 becomes -3 rather than -4.
	 */
	public SuperBackpackMenu(int id, Inventory inv) {
		this(id, inv, new SimpleContainer(93));
		this.x = (int) inv.player.getX();
		this.y = (int) inv.player.getY();
		this.z = (int) inv.player.getZ();
		access = ContainerLevelAccess.create(inv.player.level(), new BlockPos(x, y, z));
	}

	/**
	 * Buffer constructor that supplies a fresh 93-slot container, one per menu instance.
	 */
	public SuperBackpackMenu(int id, Inventory inv, FriendlyByteBuf extraData) {
		this(id, inv, new SimpleContainer(93), extraData);
	}

	/**
	 * After the BlockPos, the number of bytes still readable selects the binding. Exactly 1 byte
	 * is a hand index; more than 1 is a padding byte followed by a varint entity id; none means
	 * the menu may be bound to the block entity at pos.
	 */
	public SuperBackpackMenu(int id, Inventory inv, Container container, FriendlyByteBuf extraData) {
		this(id, inv, container);
		BlockPos pos = null;
		if (extraData != null) {
			pos = extraData.readBlockPos();
			this.x = pos.getX();
			this.y = pos.getY();
			this.z = pos.getZ();
			access = ContainerLevelAccess.create(world, pos);
		}
		// pos is non-null only when extraData was present and read, so none of the binding
		// branches run when the buffer is null.
		if (pos != null) {
			if (extraData.readableBytes() == 1) { // bound to item
				byte hand = extraData.readByte();
				// Hand 0 is the main hand, and any other byte value selects the offhand.
				ItemStack itemstack = hand == 0 ? this.entity.getMainHandItem() : this.entity.getOffhandItem();
				this.boundItem = itemstack;
				// Compares by reference, so the menu stays valid only while that same ItemStack
				// object remains in the same hand; moving it to another slot, or replacing it with
				// an equal-looking stack, makes the check false.
				this.boundItemMatcher = () -> itemstack == (hand == 0 ? this.entity.getMainHandItem() : this.entity.getOffhandItem());
				bound = true;
			} else if (extraData.readableBytes() > 1) {
				extraData.readByte(); // drop padding
				// The id is looked up in this menu's level; if no entity has that id, boundEntity
				// is null and the menu stays unbound.
				boundEntity = world.getEntity(extraData.readVarInt());
				if (boundEntity != null)
					bound = true;
			} else { // might be bound to block
				// Only a BaseContainerBlockEntity makes the menu bound; any other block entity is
				// still stored but is never consulted, because stillValid checks the bound* fields
				// only when bound is true.
				boundBlockEntity = this.world.getBlockEntity(pos);
				if (boundBlockEntity != null && boundBlockEntity instanceof BaseContainerBlockEntity)
					bound = true;
			}
		}
	}

	/**
	 * Adds every slot in index order. Grid slots 0 to 83 sit at x = 12 + 18 * column, with rows at
	 * y 22, 40, 63 and 81. For example, slot 30 is row 1, column 9, giving x = 12 + 162 = 174 and
	 * y = 40.
	 */
	private SuperBackpackMenu(int id, Inventory inv, Container container) {
		super(LanvirelModMenus.SUPER_BACKPACK, id);
		this.entity = inv.player;
		this.world = inv.player.level();
		this.inventory = container;
		this.customSlots.put(0, this.addSlot(new Slot(inventory, 0, 12, 22) {
			private final int slot = 0;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(1, this.addSlot(new Slot(inventory, 1, 30, 22) {
			private final int slot = 1;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(2, this.addSlot(new Slot(inventory, 2, 48, 22) {
			private final int slot = 2;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(3, this.addSlot(new Slot(inventory, 3, 66, 22) {
			private final int slot = 3;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(4, this.addSlot(new Slot(inventory, 4, 84, 22) {
			private final int slot = 4;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(5, this.addSlot(new Slot(inventory, 5, 102, 22) {
			private final int slot = 5;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(6, this.addSlot(new Slot(inventory, 6, 120, 22) {
			private final int slot = 6;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(7, this.addSlot(new Slot(inventory, 7, 138, 22) {
			private final int slot = 7;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(8, this.addSlot(new Slot(inventory, 8, 156, 22) {
			private final int slot = 8;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(9, this.addSlot(new Slot(inventory, 9, 174, 22) {
			private final int slot = 9;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(10, this.addSlot(new Slot(inventory, 10, 192, 22) {
			private final int slot = 10;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(11, this.addSlot(new Slot(inventory, 11, 210, 22) {
			private final int slot = 11;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(12, this.addSlot(new Slot(inventory, 12, 228, 22) {
			private final int slot = 12;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(13, this.addSlot(new Slot(inventory, 13, 246, 22) {
			private final int slot = 13;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(14, this.addSlot(new Slot(inventory, 14, 264, 22) {
			private final int slot = 14;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(15, this.addSlot(new Slot(inventory, 15, 282, 22) {
			private final int slot = 15;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(16, this.addSlot(new Slot(inventory, 16, 300, 22) {
			private final int slot = 16;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(17, this.addSlot(new Slot(inventory, 17, 318, 22) {
			private final int slot = 17;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(18, this.addSlot(new Slot(inventory, 18, 336, 22) {
			private final int slot = 18;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(19, this.addSlot(new Slot(inventory, 19, 354, 22) {
			private final int slot = 19;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(20, this.addSlot(new Slot(inventory, 20, 372, 22) {
			private final int slot = 20;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(21, this.addSlot(new Slot(inventory, 21, 12, 40) {
			private final int slot = 21;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(22, this.addSlot(new Slot(inventory, 22, 30, 40) {
			private final int slot = 22;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(23, this.addSlot(new Slot(inventory, 23, 48, 40) {
			private final int slot = 23;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(24, this.addSlot(new Slot(inventory, 24, 66, 40) {
			private final int slot = 24;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(25, this.addSlot(new Slot(inventory, 25, 84, 40) {
			private final int slot = 25;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(26, this.addSlot(new Slot(inventory, 26, 102, 40) {
			private final int slot = 26;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(27, this.addSlot(new Slot(inventory, 27, 120, 40) {
			private final int slot = 27;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(28, this.addSlot(new Slot(inventory, 28, 138, 40) {
			private final int slot = 28;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(29, this.addSlot(new Slot(inventory, 29, 156, 40) {
			private final int slot = 29;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(30, this.addSlot(new Slot(inventory, 30, 174, 40) {
			private final int slot = 30;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(31, this.addSlot(new Slot(inventory, 31, 192, 40) {
			private final int slot = 31;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(32, this.addSlot(new Slot(inventory, 32, 210, 40) {
			private final int slot = 32;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(33, this.addSlot(new Slot(inventory, 33, 228, 40) {
			private final int slot = 33;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(34, this.addSlot(new Slot(inventory, 34, 246, 40) {
			private final int slot = 34;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(35, this.addSlot(new Slot(inventory, 35, 264, 40) {
			private final int slot = 35;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(36, this.addSlot(new Slot(inventory, 36, 282, 40) {
			private final int slot = 36;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(37, this.addSlot(new Slot(inventory, 37, 300, 40) {
			private final int slot = 37;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(38, this.addSlot(new Slot(inventory, 38, 318, 40) {
			private final int slot = 38;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(39, this.addSlot(new Slot(inventory, 39, 336, 40) {
			private final int slot = 39;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(40, this.addSlot(new Slot(inventory, 40, 354, 40) {
			private final int slot = 40;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(41, this.addSlot(new Slot(inventory, 41, 372, 40) {
			private final int slot = 41;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(42, this.addSlot(new Slot(inventory, 42, 12, 63) {
			private final int slot = 42;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(43, this.addSlot(new Slot(inventory, 43, 30, 63) {
			private final int slot = 43;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(44, this.addSlot(new Slot(inventory, 44, 48, 63) {
			private final int slot = 44;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(45, this.addSlot(new Slot(inventory, 45, 66, 63) {
			private final int slot = 45;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(46, this.addSlot(new Slot(inventory, 46, 84, 63) {
			private final int slot = 46;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(47, this.addSlot(new Slot(inventory, 47, 102, 63) {
			private final int slot = 47;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(48, this.addSlot(new Slot(inventory, 48, 120, 63) {
			private final int slot = 48;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(49, this.addSlot(new Slot(inventory, 49, 138, 63) {
			private final int slot = 49;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(50, this.addSlot(new Slot(inventory, 50, 156, 63) {
			private final int slot = 50;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(51, this.addSlot(new Slot(inventory, 51, 174, 63) {
			private final int slot = 51;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(52, this.addSlot(new Slot(inventory, 52, 192, 63) {
			private final int slot = 52;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(53, this.addSlot(new Slot(inventory, 53, 210, 63) {
			private final int slot = 53;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(54, this.addSlot(new Slot(inventory, 54, 228, 63) {
			private final int slot = 54;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(55, this.addSlot(new Slot(inventory, 55, 246, 63) {
			private final int slot = 55;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(56, this.addSlot(new Slot(inventory, 56, 264, 63) {
			private final int slot = 56;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(57, this.addSlot(new Slot(inventory, 57, 282, 63) {
			private final int slot = 57;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(58, this.addSlot(new Slot(inventory, 58, 300, 63) {
			private final int slot = 58;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(59, this.addSlot(new Slot(inventory, 59, 318, 63) {
			private final int slot = 59;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(60, this.addSlot(new Slot(inventory, 60, 336, 63) {
			private final int slot = 60;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(61, this.addSlot(new Slot(inventory, 61, 354, 63) {
			private final int slot = 61;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(62, this.addSlot(new Slot(inventory, 62, 372, 63) {
			private final int slot = 62;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(63, this.addSlot(new Slot(inventory, 63, 12, 81) {
			private final int slot = 63;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(64, this.addSlot(new Slot(inventory, 64, 30, 81) {
			private final int slot = 64;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(65, this.addSlot(new Slot(inventory, 65, 48, 81) {
			private final int slot = 65;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(66, this.addSlot(new Slot(inventory, 66, 66, 81) {
			private final int slot = 66;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(67, this.addSlot(new Slot(inventory, 67, 84, 81) {
			private final int slot = 67;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(68, this.addSlot(new Slot(inventory, 68, 102, 81) {
			private final int slot = 68;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(69, this.addSlot(new Slot(inventory, 69, 120, 81) {
			private final int slot = 69;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(70, this.addSlot(new Slot(inventory, 70, 138, 81) {
			private final int slot = 70;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(71, this.addSlot(new Slot(inventory, 71, 156, 81) {
			private final int slot = 71;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(72, this.addSlot(new Slot(inventory, 72, 174, 81) {
			private final int slot = 72;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(73, this.addSlot(new Slot(inventory, 73, 192, 81) {
			private final int slot = 73;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(74, this.addSlot(new Slot(inventory, 74, 210, 81) {
			private final int slot = 74;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(75, this.addSlot(new Slot(inventory, 75, 228, 81) {
			private final int slot = 75;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(76, this.addSlot(new Slot(inventory, 76, 246, 81) {
			private final int slot = 76;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(77, this.addSlot(new Slot(inventory, 77, 264, 81) {
			private final int slot = 77;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(78, this.addSlot(new Slot(inventory, 78, 282, 81) {
			private final int slot = 78;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(79, this.addSlot(new Slot(inventory, 79, 300, 81) {
			private final int slot = 79;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(80, this.addSlot(new Slot(inventory, 80, 318, 81) {
			private final int slot = 80;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(81, this.addSlot(new Slot(inventory, 81, 336, 81) {
			private final int slot = 81;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(82, this.addSlot(new Slot(inventory, 82, 354, 81) {
			private final int slot = 82;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(83, this.addSlot(new Slot(inventory, 83, 372, 81) {
			private final int slot = 83;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;
		}));
		// Slots 84 to 92 each override mayPlace to accept only one item, compared by item
		// identity. Since moveItemStackTo checks mayPlace before filling an empty slot,
		// shift-clicking other items skips these slots too.
		this.customSlots.put(84, this.addSlot(new Slot(inventory, 84, 12, 131) {
			private final int slot = 84;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_GOLDEN_SCARAB == stack.getItem();
			}
		}));
		this.customSlots.put(85, this.addSlot(new Slot(inventory, 85, 34, 131) {
			private final int slot = 85;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_PURPLE_SCARAB == stack.getItem();
			}
		}));
		this.customSlots.put(86, this.addSlot(new Slot(inventory, 86, 56, 131) {
			private final int slot = 86;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_IRIDESCENT_SCARAB == stack.getItem();
			}
		}));
		this.customSlots.put(87, this.addSlot(new Slot(inventory, 87, 12, 153) {
			private final int slot = 87;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_GREEN_GOLD_SCARAB == stack.getItem();
			}
		}));
		this.customSlots.put(88, this.addSlot(new Slot(inventory, 88, 34, 153) {
			private final int slot = 88;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_GREEN_SCARAB == stack.getItem();
			}
		}));
		this.customSlots.put(89, this.addSlot(new Slot(inventory, 89, 56, 153) {
			private final int slot = 89;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_BROWN_SCARAB == stack.getItem();
			}
		}));
		// Slots 90 to 92 form a single row at y 131, spaced 34 pixels apart, on the right side of
		// the screen.
		this.customSlots.put(90, this.addSlot(new Slot(inventory, 90, 303, 131) {
			private final int slot = 90;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.MANTLE_OF_VITALITY == stack.getItem();
			}
		}));
		this.customSlots.put(91, this.addSlot(new Slot(inventory, 91, 337, 131) {
			private final int slot = 91;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.BANE_OF_THE_DARKNESS == stack.getItem();
			}
		}));
		this.customSlots.put(92, this.addSlot(new Slot(inventory, 92, 371, 131) {
			private final int slot = 92;
			private int x = SuperBackpackMenu.this.x, y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.VITALITY_VIEWFINDER == stack.getItem();
			}
		}));
		// Main player inventory, container indices 9 to 35, becomes menu slots 93 to 119. For
		// example, si=1 and sj=2 gives inventory index 2 + 18 = 20, drawn at (120 + 36, 117 + 18)
		// = (156, 135).
		for (int si = 0; si < 3; ++si)
			for (int sj = 0; sj < 9; ++sj)
				this.addSlot(new Slot(inv, sj + (si + 1) * 9, 120 + sj * 18, 117 + si * 18));
		// The hotbar, inventory indices 0 to 8, becomes menu slots 120 to 128 in one row at y 175.
		for (int si = 0; si < 9; ++si)
			this.addSlot(new Slot(inv, si, 120 + si * 18, 175));
	}

	/**
	 * Checks the binding kinds in a fixed order: held item first, then block, then entity. The
	 * block case checks that the block at the stored position is still the bound block's type and
	 * that the player is close enough. If the menu is unbound, or bound with none of these set,
	 * the result comes from the backing container.
	 */
	@Override
	public boolean stillValid(Player player) {
		if (this.bound) {
			if (this.boundItemMatcher != null)
				return this.boundItemMatcher.get();
			else if (this.boundBlockEntity != null)
				return AbstractContainerMenu.stillValid(this.access, player, this.boundBlockEntity.getBlockState().getBlock());
			else if (this.boundEntity != null)
				return this.boundEntity.isAlive();
		}
		return this.inventory.stillValid(player);
	}

	/**
	 * Shift-click handler. It returns a copy of the stack as it was before the move, or EMPTY when
	 * nothing moved, and itemstack1 is the slot's own stack, which moveItemStackTo shrinks in
	 * place.
	 */
	@Override
	public ItemStack quickMoveStack(Player playerIn, int index) {
		ItemStack itemstack = ItemStack.EMPTY;
		Slot slot = this.slots.get(index);
		if (slot != null && slot.hasItem()) {
			ItemStack itemstack1 = slot.getItem();
			itemstack = itemstack1.copy();
			// Menu slots 0 to 92 send their stack to the player slots 93 to 128, searched from the
			// end, so the hotbar is filled before the main inventory.
			if (index < 93) {
				if (!this.moveItemStackTo(itemstack1, 93, this.slots.size(), true))
					return ItemStack.EMPTY;
				slot.onQuickCraft(itemstack1, itemstack);
			} else {
				// prevent duplication by disallowing moving the bound item to container
				if (this.boundItem != null && itemstack1 == this.boundItem)
					return ItemStack.EMPTY;
				// A player stack first tries every menu slot front to back; the restricted slots
				// 84 to 92 accept it only if its item matches.
				if (!this.moveItemStackTo(itemstack1, 0, 93, false)) {
					// If the menu cannot take the stack, indices 93 to 119 (main inventory) move
					// to the hotbar, searched backward, and hotbar slots move to the main
					// inventory, searched forward.
					if (index < 120) {
						if (!this.moveItemStackTo(itemstack1, 120, this.slots.size(), true)) {
							return ItemStack.EMPTY;
						}
					} else {
						if (!this.moveItemStackTo(itemstack1, 93, 120, false)) {
							return ItemStack.EMPTY;
						}
					}
					// Returns EMPTY even when this fallback moved items, so the slot update and
					// onTake steps below are skipped on this path.
					return ItemStack.EMPTY;
				}
			}
			// A fully moved stack is cleared through setByPlayer; a partially moved one only marks
			// the slot as changed.
			if (itemstack1.isEmpty()) {
				slot.setByPlayer(ItemStack.EMPTY);
			} else {
				slot.setChanged();
			}
			// An unchanged count means no move happened, so EMPTY is returned and onTake is not
			// called.
			if (itemstack1.getCount() == itemstack.getCount())
				return ItemStack.EMPTY;
			slot.onTake(playerIn, itemstack1);
		}
		return itemstack;
	}

	/**
	 * SWAP is the number-key swap, in which button is the hotbar index. The click is dropped if
	 * either the target slot or that hotbar slot holds the bound stack object, which keeps the
	 * held backpack from being swapped into the menu.
	 */
	@Override
	public void clicked(int slotId, int button, ContainerInput containerInput, Player player) {
		// prevent swapping the bound item with any menu slot
		if (containerInput == ContainerInput.SWAP && this.boundItem != null && slotId >= 0 && slotId < this.slots.size()) {
			ItemStack slotItem = this.slots.get(slotId).getItem();
			ItemStack hotbarItem = player.getInventory().getItem(button);
			if ((slotItem == this.boundItem || hotbarItem == this.boundItem))
				return;
		}
		super.clicked(slotId, button, containerInput, player);
	}

	/**
	 * Works on the half-open range from startIndex to endIndex in two passes. The first pass
	 * merges into non-empty slots holding the same item and components. The second pass puts what
	 * is left into the first empty slot whose mayPlace accepts it. It returns true if either pass
	 * changed any slot.
	 */
	protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean fromEnd) {
		boolean flag = false;
		int i = startIndex;
		if (fromEnd) {
			i = endIndex - 1;
		}
		// Merging is attempted only for stackable items; unstackable ones go straight to the
		// empty-slot pass.
		if (stack.isStackable()) {
			while (!stack.isEmpty()) {
				if (fromEnd) {
					if (i < startIndex) {
						break;
					}
				} else if (i >= endIndex) {
					break;
				}
				Slot slot = this.slots.get(i);
				ItemStack itemstack = slot.getItem();
				if (!itemstack.isEmpty() && ItemStack.isSameItemSameComponents(stack, itemstack)) {
					// j is the combined count. For example, 40 incoming onto a stack of 50 with a
					// maximum of 64 gives j = 90, which takes the partial branch: 14 move over,
					// the slot reaches 64 and 26 remain in the stack.
					int j = itemstack.getCount() + stack.getCount();
					int maxSize = slot.getMaxStackSize(itemstack);

					// Everything fits, so the incoming stack is zeroed, which also ends the while
					// loop.
					if (j <= maxSize) {
						stack.setCount(0);
						itemstack.setCount(j);
						slot.set(itemstack);
						flag = true;
					} else if (itemstack.getCount() < maxSize) {
						stack.shrink(maxSize - itemstack.getCount());
						itemstack.setCount(maxSize);
						slot.set(itemstack);
						flag = true;
					}
				}
				if (fromEnd) {
					i--;
				} else {
					i++;
				}
			}
		}
		// The second pass restarts from the range edge that matches the direction of the first
		// pass.
		if (!stack.isEmpty()) {
			if (fromEnd) {
				i = endIndex - 1;
			} else {
				i = startIndex;
			}

			while (true) {
				if (fromEnd) {
					if (i < startIndex) {
						break;
					}
				} else if (i >= endIndex) {
					break;
				}

				Slot slot1 = this.slots.get(i);
				ItemStack itemstack1 = slot1.getItem();
				// The merge pass never consults mayPlace here, but an empty slot must accept the
				// stack, which is how slots 84 to 92 reject other items.
				if (itemstack1.isEmpty() && slot1.mayPlace(stack)) {
					int maxSize = slot1.getMaxStackSize(stack);
					// split takes up to the slot's limit out of stack, and the loop then breaks,
					// so at most one empty slot is filled per call and any excess stays in stack.
					slot1.setByPlayer(stack.split(Math.min(stack.getCount(), maxSize)));
					flag = true;
					break;
				}

				if (fromEnd) {
					i--;
				} else {
					i++;
				}
			}
		}
		return flag;
	}

	@Override
	public void removed(Player playerIn) {
		super.removed(playerIn);
	}

	/**
	 * Read-only view of menu slots 0 to 92, keyed by container index; the player slots are not
	 * included.
	 */
	@Override
	public Map<Integer, Slot> getSlots() {
		return Collections.unmodifiableMap(customSlots);
	}

	/**
	 * Returns the live map rather than a copy, so callers' writes go through the 105-key cap.
	 */
	@Override
	public Map<String, Object> getMenuState() {
		return menuState;
	}

	/**
	 * Nothing runs until this has been called. After that, at the end of every player tick, the
	 * procedure runs for that player only if the menu the player has open is a SuperBackpackMenu.
	 */
	public static void screenInit() {
		PlayerEvents.END_PLAYER_TICK.register((PlayerEvents.TickEnd) player -> {
			AbstractContainerMenu currentMenu = player.containerMenu;
			if (currentMenu instanceof SuperBackpackMenu menu){
				Level world = menu.world;
				double x = menu.x;
				double y = menu.y;
				double z = menu.z;
				SuperBackpackWhileThisGUIIsOpenTickProcedure.execute(player);
			}
		});
	}
}
