/*
 * Builds and runs a 93-slot storage menu that either holds its own items or is bound to an item in
 * the player's hand, an entity, or a container block entity. The constructor reads the opening
 * packet and picks the backing item handler (`internal`). It then adds the custom slots, indices
 * 0–92, followed by the player's 27 main-inventory slots (93–119) and 9 hotbar slots (120–128).
 * Every slot write goes through `setItemInSlot`, which chooses a write path based on the handler
 * type. Shift-click moves go through `quickMoveStack` and a `moveItemStackTo` that respects slot
 * filters. When an unbound menu closes, `removed` hands its contents back to the player; while the
 * menu is open, a per-tick event runs a procedure for the player.
 */
package net.lanvirel.world.inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModMenus;
import net.lanvirel.procedures.SuperBackpackWhileThisGUIIsOpenTickProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemUtil;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Because of the `EventBusSubscriber` annotation, the static `onPlayerTick` handler below is
 * subscribed to the event bus without any manual registration.
 */
@EventBusSubscriber
public class SuperBackpackMenu extends AbstractContainerMenu implements LanvirelModMenus.MenuAccessor {
	/**
	 * A free-form key/value store exposed through `getMenuState`. The overridden `put` caps it at
	 * 105 distinct keys: once full, putting a new key returns null and stores nothing. Existing
	 * keys can still be overwritten at any time.
	 */
	public final Map<String, Object> menuState = new HashMap<>() {
		@Override
		public Object put(String key, Object value) {
			// Updating an existing key is still allowed at the cap, because `containsKey` is
			// checked before `size`. With 105 keys present, `put("a", v)` succeeds if "a" is
			// already a key and is silently dropped otherwise.
			if (!containsKey(key) && size() >= 105)
				return null;
			return super.put(key, value);
		}
	};
	public final Level world;
	public final Player entity;
	public int x, y, z;
	/**
	 * Stays `ContainerLevelAccess.NULL` when no extra data arrives. It only matters to
	 * `stillValid` in the block-entity case, where it supplies the position for the distance
	 * check.
	 */
	private ContainerLevelAccess access = ContainerLevelAccess.NULL;
	/**
	 * The item handler behind slots 0–92. It starts as a private 93-slot handler and is replaced
	 * by the hand item's, entity's or block entity's handler when one is found.
	 */
	private ResourceHandler<ItemResource> internal;
	/**
	 * Maps each custom slot index 0–92 to its `Slot`, so callers of `getSlots` can look slots up
	 * by index without counting player-inventory slots.
	 */
	private final Map<Integer, Slot> customSlots = new HashMap<>();
	/**
	 * True once `internal` has been replaced by an outside handler. It changes both `stillValid`
	 * and whether `removed` empties the slots.
	 */
	private boolean bound = false;
	/**
	 * Set only for the held-item binding; it reports whether the same stack object is still in the
	 * chosen hand.
	 */
	private Supplier<Boolean> boundItemMatcher = null;
	private Entity boundEntity = null;
	private BlockEntity boundBlockEntity = null;

	/**
	 * `extraData` may be null; in that case the menu keeps its own 93-slot handler, x/y/z stay 0,
	 * and no binding is attempted.
	 */
	public SuperBackpackMenu(int id, Inventory inv, FriendlyByteBuf extraData) {
		super(LanvirelModMenus.SUPER_BACKPACK.get(), id);
		this.entity = inv.player;
		this.world = inv.player.level();
		this.internal = new ItemStacksResourceHandler(93);
		// The position is null only when there was no extra data, so the branch below also serves
		// as the guard for reading further bytes.
		BlockPos pos = null;
		if (extraData != null) {
			// A block position is always read first, whichever binding follows. What comes after
			// it is told apart only by how many bytes remain.
			pos = extraData.readBlockPos();
			this.x = pos.getX();
			this.y = pos.getY();
			this.z = pos.getZ();
			// This access is created for every binding mode, but only the block-entity branch of
			// `stillValid` uses it.
			access = ContainerLevelAccess.create(world, pos);
		}
		if (pos != null) {
			// Exactly one remaining byte means a held item: 0 selects the main hand, and any other
			// value selects the offhand.
			if (extraData.readableBytes() == 1) {
				byte hand = extraData.readByte();
				ItemStack itemstack = hand == 0 ? this.entity.getMainHandItem() : this.entity.getOffhandItem();
				// The check uses `==` on the captured stack, so swapping items or changing the
				// selected hotbar slot makes `stillValid` fail even if an identical item is now
				// held.
				this.boundItemMatcher = () -> itemstack == (hand == 0 ? this.entity.getMainHandItem() : this.entity.getOffhandItem());
				// The access points at the actual inventory slot (the selected hotbar slot or the
				// offhand slot), so changes made through the capability land on the item in that
				// slot.
				ResourceHandler<ItemResource> cap = itemstack.getCapability(Capabilities.Item.ITEM, ItemAccess.forPlayerSlot(entity,
						hand == 0 ? this.entity.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND
				));
				// If the item has no item capability, the menu stays unbound and uses its own
				// empty 93-slot handler.
				if (cap != null) {
					this.internal = cap;
					this.bound = true;
				}
			} else if (extraData.readableBytes() > 1) {
				// More than one remaining byte means an entity binding: one byte is skipped, then
				// the entity's network id follows as a VarInt.
				extraData.readByte(); // discard the leading byte
				// The lookup happens in the client or server level the menu was built in. An id
				// that matches no entity leaves the menu unbound.
				boundEntity = world.getEntity(extraData.readVarInt());
				if (boundEntity != null) {
					ResourceHandler<ItemResource> cap = boundEntity.getCapability(Capabilities.Item.ENTITY);
					if (cap != null) {
						this.internal = cap;
						this.bound = true;
					}
				}
			} else {
				// Zero remaining bytes means a block binding. Only `BaseContainerBlockEntity`
				// instances are wrapped; any other block entity leaves the menu unbound, with
				// `boundBlockEntity` still set.
				boundBlockEntity = this.world.getBlockEntity(pos);
				if (boundBlockEntity instanceof BaseContainerBlockEntity baseContainerBlockEntity) {
					// The vanilla container is wrapped as a resource handler so the same slot
					// class works for it. Direct writes still go to the container through the
					// `Container` path in `setItemInSlot`.
					this.internal = VanillaContainerWrapper.of(baseContainerBlockEntity);
					this.bound = true;
				}
			}
		}
		// First row of the plain grid: indices 0–20 at y 22, with x = 12 + 18·index (index 20 →
		// 372). Slot numbers here must line up with handler indices, because `quickMoveStack`
		// treats indices below 93 as custom slots.
		this.customSlots.put(0, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 0, 12, 22) {
			private final int slot = 0;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(1, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 1, 30, 22) {
			private final int slot = 1;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(2, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 2, 48, 22) {
			private final int slot = 2;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(3, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 3, 66, 22) {
			private final int slot = 3;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(4, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 4, 84, 22) {
			private final int slot = 4;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(5, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 5, 102, 22) {
			private final int slot = 5;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(6, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 6, 120, 22) {
			private final int slot = 6;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(7, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 7, 138, 22) {
			private final int slot = 7;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(8, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 8, 156, 22) {
			private final int slot = 8;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(9, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 9, 174, 22) {
			private final int slot = 9;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(10, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 10, 192, 22) {
			private final int slot = 10;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(11, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 11, 210, 22) {
			private final int slot = 11;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(12, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 12, 228, 22) {
			private final int slot = 12;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(13, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 13, 246, 22) {
			private final int slot = 13;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(14, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 14, 264, 22) {
			private final int slot = 14;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(15, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 15, 282, 22) {
			private final int slot = 15;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(16, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 16, 300, 22) {
			private final int slot = 16;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(17, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 17, 318, 22) {
			private final int slot = 17;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(18, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 18, 336, 22) {
			private final int slot = 18;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(19, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 19, 354, 22) {
			private final int slot = 19;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(20, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 20, 372, 22) {
			private final int slot = 20;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		// Second row: indices 21–41 at y 40, with x = 12 + 18·(index − 21), for example index 41 →
		// 372.
		this.customSlots.put(21, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 21, 12, 40) {
			private final int slot = 21;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(22, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 22, 30, 40) {
			private final int slot = 22;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(23, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 23, 48, 40) {
			private final int slot = 23;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(24, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 24, 66, 40) {
			private final int slot = 24;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(25, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 25, 84, 40) {
			private final int slot = 25;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(26, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 26, 102, 40) {
			private final int slot = 26;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(27, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 27, 120, 40) {
			private final int slot = 27;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(28, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 28, 138, 40) {
			private final int slot = 28;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(29, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 29, 156, 40) {
			private final int slot = 29;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(30, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 30, 174, 40) {
			private final int slot = 30;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(31, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 31, 192, 40) {
			private final int slot = 31;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(32, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 32, 210, 40) {
			private final int slot = 32;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(33, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 33, 228, 40) {
			private final int slot = 33;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(34, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 34, 246, 40) {
			private final int slot = 34;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(35, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 35, 264, 40) {
			private final int slot = 35;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(36, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 36, 282, 40) {
			private final int slot = 36;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(37, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 37, 300, 40) {
			private final int slot = 37;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(38, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 38, 318, 40) {
			private final int slot = 38;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(39, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 39, 336, 40) {
			private final int slot = 39;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(40, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 40, 354, 40) {
			private final int slot = 40;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(41, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 41, 372, 40) {
			private final int slot = 41;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		// Third row: indices 42–62 at y 63. This row sits 23 pixels below the previous one instead
		// of 18, leaving a visual gap between the two pairs of rows.
		this.customSlots.put(42, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 42, 12, 63) {
			private final int slot = 42;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(43, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 43, 30, 63) {
			private final int slot = 43;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(44, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 44, 48, 63) {
			private final int slot = 44;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(45, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 45, 66, 63) {
			private final int slot = 45;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(46, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 46, 84, 63) {
			private final int slot = 46;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(47, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 47, 102, 63) {
			private final int slot = 47;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(48, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 48, 120, 63) {
			private final int slot = 48;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(49, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 49, 138, 63) {
			private final int slot = 49;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(50, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 50, 156, 63) {
			private final int slot = 50;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(51, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 51, 174, 63) {
			private final int slot = 51;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(52, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 52, 192, 63) {
			private final int slot = 52;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(53, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 53, 210, 63) {
			private final int slot = 53;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(54, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 54, 228, 63) {
			private final int slot = 54;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(55, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 55, 246, 63) {
			private final int slot = 55;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(56, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 56, 264, 63) {
			private final int slot = 56;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(57, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 57, 282, 63) {
			private final int slot = 57;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(58, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 58, 300, 63) {
			private final int slot = 58;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(59, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 59, 318, 63) {
			private final int slot = 59;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(60, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 60, 336, 63) {
			private final int slot = 60;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(61, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 61, 354, 63) {
			private final int slot = 61;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(62, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 62, 372, 63) {
			private final int slot = 62;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		// Fourth row: indices 63–83 at y 81, completing 84 unfiltered slots (4 rows × 21).
		this.customSlots.put(63, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 63, 12, 81) {
			private final int slot = 63;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(64, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 64, 30, 81) {
			private final int slot = 64;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(65, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 65, 48, 81) {
			private final int slot = 65;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(66, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 66, 66, 81) {
			private final int slot = 66;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(67, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 67, 84, 81) {
			private final int slot = 67;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(68, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 68, 102, 81) {
			private final int slot = 68;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(69, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 69, 120, 81) {
			private final int slot = 69;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(70, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 70, 138, 81) {
			private final int slot = 70;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(71, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 71, 156, 81) {
			private final int slot = 71;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(72, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 72, 174, 81) {
			private final int slot = 72;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(73, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 73, 192, 81) {
			private final int slot = 73;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(74, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 74, 210, 81) {
			private final int slot = 74;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(75, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 75, 228, 81) {
			private final int slot = 75;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(76, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 76, 246, 81) {
			private final int slot = 76;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(77, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 77, 264, 81) {
			private final int slot = 77;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(78, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 78, 282, 81) {
			private final int slot = 78;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(79, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 79, 300, 81) {
			private final int slot = 79;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(80, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 80, 318, 81) {
			private final int slot = 80;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(81, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 81, 336, 81) {
			private final int slot = 81;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(82, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 82, 354, 81) {
			private final int slot = 82;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		this.customSlots.put(83, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 83, 372, 81) {
			private final int slot = 83;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;
		}));
		// Indices 84–89 form a 3×2 block at x 12/34/56 and y 131/153. Each slot accepts only one
		// specific item, checked by identity of the `Item`.
		this.customSlots.put(84, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 84, 12, 131) {
			private final int slot = 84;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;

			// `mayPlace` is consulted both by vanilla slot clicks and by the `moveItemStackTo`
			// override, so shift-clicks also respect this filter.
			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_GOLDEN_SCARAB.get() == stack.getItem();
			}
		}));
		this.customSlots.put(85, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 85, 34, 131) {
			private final int slot = 85;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_PURPLE_SCARAB.get() == stack.getItem();
			}
		}));
		this.customSlots.put(86, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 86, 56, 131) {
			private final int slot = 86;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_IRIDESCENT_SCARAB.get() == stack.getItem();
			}
		}));
		this.customSlots.put(87, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 87, 12, 153) {
			private final int slot = 87;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_GREEN_GOLD_SCARAB.get() == stack.getItem();
			}
		}));
		this.customSlots.put(88, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 88, 34, 153) {
			private final int slot = 88;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_GREEN_SCARAB.get() == stack.getItem();
			}
		}));
		this.customSlots.put(89, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 89, 56, 153) {
			private final int slot = 89;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.SEALED_BROWN_SCARAB.get() == stack.getItem();
			}
		}));
		// Indices 90–92 sit in a row at y 131, spaced 34 pixels apart (303, 337, 371), each
		// limited to one item.
		this.customSlots.put(90, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 90, 303, 131) {
			private final int slot = 90;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.MANTLE_OF_VITALITY.get() == stack.getItem();
			}
		}));
		this.customSlots.put(91, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 91, 337, 131) {
			private final int slot = 91;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.BANE_OF_THE_DARKNESS.get() == stack.getItem();
			}
		}));
		this.customSlots.put(92, this.addSlot(new ResourceHandlerSlot(this.internal, this::setItemInSlot, 92, 371, 131) {
			private final int slot = 92;
			private int x = SuperBackpackMenu.this.x;
			private int y = SuperBackpackMenu.this.y;

			@Override
			public boolean mayPlace(ItemStack stack) {
				return LanvirelModItems.VITALITY_VIEWFINDER.get() == stack.getItem();
			}
		}));
		// Main inventory rows: inventory indices 9–35 (column + (row+1)·9) become menu slots
		// 93–119, at x 120 + 18·column and y 117 + 18·row.
		for (int row = 0; row < 3; ++row) {
			for (int column = 0; column < 9; ++column) {
				this.addSlot(new Slot(inv, column + (row + 1) * 9, 120 + column * 18, 117 + row * 18));
			}
		}
		// Hotbar indices 0–8 become menu slots 120–128 at y 175. `quickMoveStack` relies on this
		// order when it splits 93–119 from 120–128.
		for (int column = 0; column < 9; ++column) {
			this.addSlot(new Slot(inv, column, 120 + column * 18, 175));
		}
	}

	/**
	 * Write callback given to every custom slot. It replaces the contents of handler slot `index`
	 * with `amount` of `resource`, using whichever path fits the backing handler.
	 */
	private void setItemInSlot(int index, ItemResource resource, int amount) {
		// The private handler (and any item capability of the same class) supports a direct set,
		// with no transaction needed.
		if (this.internal instanceof ItemStacksResourceHandler handler) {
			handler.set(index, resource, amount);
		} else if (this.boundBlockEntity instanceof Container container) {
			container.setItem(index, resource.toStack(Math.max(0, amount)));
		} else {
			// For other handlers the slot is emptied and refilled inside one root transaction, so
			// both steps are committed together.
			try (Transaction tx = Transaction.openRoot()) {
				// The current contents are extracted in full first; otherwise the insert below
				// would stack onto what is already there instead of replacing it.
				if (!this.internal.getResource(index).isEmpty()) {
					this.internal.extract(index, this.internal.getResource(index), this.internal.getAmountAsInt(index), tx);
				}
				// An empty resource or a non-positive amount only clears the slot. `removed`
				// relies on this when it passes `ItemResource.EMPTY, 0`.
				if (!resource.isEmpty() && amount > 0) {
					this.internal.insert(index, resource, amount, tx);
				}
				tx.commit();
			}
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// An unbound menu, or a bound menu with none of the three targets set, always stays valid.
		if (this.bound) {
			if (this.boundItemMatcher != null)
				return this.boundItemMatcher.get();
			// Uses the vanilla check against the position in `access`: the block at that position
			// must still be the same block and the player must be within reach.
			if (this.boundBlockEntity != null)
				return AbstractContainerMenu.stillValid(this.access, player, this.boundBlockEntity.getBlockState().getBlock());
			// An entity-backed menu closes once the entity dies or is removed.
			if (this.boundEntity != null)
				return this.boundEntity.isAlive();
		}
		return true;
	}

	/**
	 * Handles shift-clicks. Custom slots (below 93) send items to the player inventory; player
	 * slots try the custom slots first, then fall back to moving between main inventory and
	 * hotbar.
	 */
	@Override
	public ItemStack quickMoveStack(Player playerIn, int index) {
		// Returning EMPTY tells the caller nothing moved, which ends the repeated quick-move loop
		// that vanilla runs.
		ItemStack result = ItemStack.EMPTY;
		Slot slot = this.slots.get(index);
		if (slot != null && slot.hasItem()) {
			ItemStack stack = slot.getItem();
			result = stack.copy();
			// Example: shift-clicking custom slot 5 fills player slots from 128 downward (hotbar
			// first, starting from its last slot), because `backwards` is true.
			if (index < 93) {
				// The override counts any partial transfer as success, so this early return only
				// happens when nothing at all could move.
				if (!this.moveItemStackTo(stack, 93, this.slots.size(), true))
					return ItemStack.EMPTY;
				slot.onQuickCraft(stack, result);
			} else if (!this.moveItemStackTo(stack, 0, 93, false)) {
				// Reached only when nothing entered the custom slots. From main inventory
				// (93–119), items go to the hotbar, searched from slot 128 backward; from the
				// hotbar, items go to 93–119 in forward order.
				if (index < 93 + 27) {
					if (!this.moveItemStackTo(stack, 93 + 27, this.slots.size(), true))
						return ItemStack.EMPTY;
				} else {
					if (!this.moveItemStackTo(stack, 93, 93 + 27, false))
						return ItemStack.EMPTY;
				}
				// Even after a successful inventory-to-hotbar move, EMPTY is returned here, so the
				// source slot is not updated or notified below.
				return ItemStack.EMPTY;
			}
			// The stack was shrunk in place by `moveItemStackTo`. If it is used up, the slot is
			// cleared; otherwise the slot is marked changed so the new count is synced.
			if (stack.isEmpty()) {
				slot.setByPlayer(ItemStack.EMPTY);
			} else {
				slot.setChanged();
			}
			// If the count is unchanged, nothing moved, so EMPTY is returned before `onTake` runs.
			if (stack.getCount() == result.getCount())
				return ItemStack.EMPTY;
			slot.onTake(playerIn, stack);
		}
		return result;
	}

	/**
	 * Replaces the inherited version so that merging into existing stacks also checks `mayPlace`,
	 * and so that writes go through `Slot.set`/`setByPlayer`, which reach `setItemInSlot` for
	 * custom slots. It shrinks `itemStack` in place and reports whether any slot changed.
	 */
	@Override
	protected boolean moveItemStackTo(ItemStack itemStack, int startSlot, int endSlot, boolean backwards) {
		boolean anythingChanged = false;
		int destSlot = startSlot;
		// When searching backwards, the search starts at the last slot of the half-open range
		// [startSlot, endSlot).
		if (backwards)
			destSlot = endSlot - 1;
		// First pass: top up existing stacks of the same item and components. Only stackable items
		// take part.
		if (itemStack.isStackable()) {
			while (!itemStack.isEmpty() && (backwards ? destSlot >= startSlot : destSlot < endSlot)) {
				Slot slot = this.slots.get(destSlot);
				ItemStack target = slot.getItem();
				// The filter is checked against the item already in the slot, so a filtered slot
				// holding its own item can still be topped up.
				if (slot.mayPlace(target) && !target.isEmpty() && ItemStack.isSameItemSameComponents(itemStack, target)) {
					// Example with max 64: a target of 50 plus 10 incoming gives 60, so the target
					// becomes 60 and the incoming stack becomes 0. With 20 incoming, the total of
					// 70 is too large, so 14 move, the incoming stack keeps 6, the target becomes
					// 64 and the search goes on.
					int totalStack = target.getCount() + itemStack.getCount();
					// The limit comes from the slot for the target stack, so a slot with a smaller
					// cap fills only up to that cap.
					int maxStackSize = slot.getMaxStackSize(target);
					if (totalStack <= maxStackSize) {
						itemStack.setCount(0);
						target.setCount(totalStack);
						slot.set(target);
						anythingChanged = true;
					} else if (target.getCount() < maxStackSize) {
						// Moves only the room left in this slot (max − current). The remainder
						// carries on to the next slot in the loop.
						itemStack.shrink(maxStackSize - target.getCount());
						target.setCount(maxStackSize);
						slot.set(target);
						anythingChanged = true;
					}
				}
				if (backwards) {
					--destSlot;
				} else {
					++destSlot;
				}
			}
		}
		// Second pass: put what is left into the first empty slot, in search order, whose filter
		// accepts it. The search restarts from the range's starting end.
		if (!itemStack.isEmpty()) {
			if (backwards) {
				destSlot = endSlot - 1;
			} else {
				destSlot = startSlot;
			}
			while (backwards ? destSlot >= startSlot : destSlot < endSlot) {
				Slot slot = this.slots.get(destSlot);
				ItemStack target = slot.getItem();
				if (target.isEmpty() && slot.mayPlace(itemStack)) {
					int maxStackSize = slot.getMaxStackSize(itemStack);
					// At most one slot's maximum is split off. For example, 100 items into a slot
					// capped at 64 place 64 and leave 36 in `itemStack`.
					slot.setByPlayer(itemStack.split(Math.min(itemStack.getCount(), maxStackSize)));
					slot.setChanged();
					anythingChanged = true;
					// Only one empty slot is filled per call. Any remainder stays in the source
					// stack, and `quickMoveStack` then treats it as a partial move.
					break;
				}
				if (backwards) {
					--destSlot;
				} else {
					++destSlot;
				}
			}
		}
		return anythingChanged;
	}

	@Override
	public void removed(Player playerIn) {
		// The superclass is called first, so its handling of the cursor stack happens before the
		// custom slots are emptied.
		super.removed(playerIn);
		// A bound menu leaves its items in the hand item, entity or block it is bound to. Only the
		// private handler's contents are handed back.
		if (this.bound)
			return;
		// The hand-back runs only for a server player. On the client, the private handler is
		// dropped along with the menu.
		if (playerIn instanceof ServerPlayer serverPlayer) {
			// A dead or disconnected player cannot receive items, so each stack is dropped into
			// the world instead.
			if (!serverPlayer.isAlive() || serverPlayer.hasDisconnected()) {
				for (int i = 0; i < internal.size(); ++i) {
					// Each slot's stack is dropped and then the slot is cleared through
					// `setItemInSlot`, so items are not kept in the handler after being handed
					// out. Empty slots are visited too.
					playerIn.drop(ItemUtil.getStack(internal, i), false);
					this.setItemInSlot(i, ItemResource.EMPTY, 0);
				}
			} else {
				for (int i = 0; i < internal.size(); ++i) {
					// Each stack goes back into the player's inventory, and the slot is then
					// cleared the same way.
					playerIn.getInventory().placeItemBackInInventory(ItemUtil.getStack(internal, i));
					this.setItemInSlot(i, ItemResource.EMPTY, 0);
				}
			}
		}
	}

	@Override
	public Map<Integer, Slot> getSlots() {
		// A read-only view keyed by custom slot index 0–92; player-inventory slots are not
		// included.
		return Collections.unmodifiableMap(customSlots);
	}

	@Override
	public Map<String, Object> getMenuState() {
		// The live, capped map itself is returned, so callers' writes go straight into it and the
		// 105-key limit still applies.
		return menuState;
	}

	/**
	 * Runs after every player tick, on whichever side fires the event. Players without this menu
	 * open are skipped.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		Player entity = event.getEntity();
		// `containerMenu` is the menu the player has open right now. The pattern match skips other
		// menus and binds this one.
		if (entity.containerMenu instanceof SuperBackpackMenu menu) {
			Level world = menu.world;
			double x = menu.x;
			double y = menu.y;
			double z = menu.z;
			// The procedure receives only the player; the menu's fields are not passed to it.
			SuperBackpackWhileThisGUIIsOpenTickProcedure.execute(entity);
		}
	}
}
