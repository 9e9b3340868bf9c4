/*
 * Drives the satchel and pack menus through both sides of a running game. The server opens a menu
 * when the player uses the held item, and the client's screen sends the clicks and the close that
 * the server handles on its next tick. Every assert reads player.containerMenu on the server, or
 * the stack's item capability after the menu has closed, which shows that the contents live in the
 * stack itself. Each test joins a player through LanvirelStart and ends disconnected.
 */
package net.lanvirel.world.inventory;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SuperBackpackMenuTest {
	static final Object START = LanvirelStart.LOADER;

	@AfterEach
	void disconnect() {
		// JUnit runs this after every test, even one whose assert failed, so no test leaves a
		// player connected for the next one.
		LanvirelStart.disconnect();
	}

	/** The client's open container screen, once a client tick has taken in the menu the server opened. */
	private static AbstractContainerScreen<?> screen() {
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.tick();
		// assertInstanceOf fails the test when the current screen is not a container screen;
		// otherwise it returns the screen with that type.
		return assertInstanceOf(AbstractContainerScreen.class, minecraft.screen);
	}

	/** The user's click on a slot of the open container screen, handled by the server in its next tick. */
	private static void click(MinecraftServer server, int slot, ClickType clickType) {
		AbstractContainerScreen<?> screen = screen();
		// The slot's index is passed both to pick the slot and as its id, with mouse button 0. The
		// server's menu only changes on the tick that follows.
		screen.slotClicked(screen.getMenu().slots.get(slot), slot, 0, clickType);
		server.tick();
	}

	/** The user closes the open container screen. */
	private static void close(MinecraftServer server) {
		screen().onClose();
		server.tick();
	}

	@Test
	void satchelOpensA93SlotMenuThatKeepsItsContentsInTheItem() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = LanvirelStart.join(server, server.overworld());
		ItemStack satchel = new ItemStack(LanvirelModItems.SINGULARITY_SATCHEL.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, satchel);
		// Inventory slots 9 and 10 are the first two of the main rows, which the menu lists right
		// after its own 93 slots, so they show up as menu slots 93 and 94.
		player.getInventory().setItem(9, new ItemStack(LanvirelModItems.CHITIN.get(), 20));
		player.getInventory().setItem(10, new ItemStack(LanvirelModItems.SINGULARITY_SATCHEL.get()));

		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		SuperBackpackMenu menu = assertInstanceOf(SuperBackpackMenu.class, player.containerMenu);
		// 93 satchel slots plus the player's 36 (27 main and 9 hotbar).
		assertEquals(93 + 36, menu.slots.size());
		assertEquals(93, menu.getSlots().size());
		// shift-click from the player's inventory (menu slot 93) into the satchel, then close the screen
		click(server, 93, ClickType.QUICK_MOVE);
		close(server);
		// An empty slot 9 shows that the move went through, and the inventory menu being open
		// again shows that the close did.
		assertTrue(player.getInventory().getItem(9).isEmpty());
		assertSame(player.inventoryMenu, player.containerMenu);

		// Reads the contents through the held stack's item capability, with access bound to the
		// selected hotbar slot, which holds this same satchel object.
		ResourceHandler<ItemResource> inside = satchel.getCapability(Capabilities.Item.ITEM, ItemAccess.forPlayerSlot(player, player.getInventory().getSelectedSlot()));
		assertEquals(93, inside.size());
		assertEquals(LanvirelModItems.CHITIN.get(), inside.getResource(0).getItem());
		assertEquals(20, inside.getAmountAsInt(0));
		// A satchel is refused inside a satchel, while one slot can take 64 chitin.
		assertFalse(inside.isValid(1, ItemResource.of(new ItemStack(LanvirelModItems.SINGULARITY_SATCHEL.get()))));
		assertEquals(64, inside.getCapacityAsLong(1, ItemResource.of(new ItemStack(LanvirelModItems.CHITIN.get()))));

		// reopened, it shows the same contents; tossing another satchel from its slot (menu slot 94) closes it
		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		SuperBackpackMenu again = assertInstanceOf(SuperBackpackMenu.class, player.containerMenu);
		assertEquals(20, again.slots.get(0).getItem().getCount());
		// Throws the second satchel out of inventory slot 10; the test only checks that the open
		// menu is no longer the one it opened.
		click(server, 94, ClickType.THROW);
		assertNotSame(again, player.containerMenu);
		assertTrue(player.getInventory().getItem(10).isEmpty());
	}

	@Test
	void unboundMenuGivesItsContentsBackOrDropsThemAndRoutesShiftClicks() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = LanvirelStart.join(server, server.overworld());
		// Builds the menu with null as its third argument, which gives the unbound menu this test
		// is about.
		MenuProvider unbound = new MenuProvider() {
			@Override
			public Component getDisplayName() {
				return Component.empty();
			}

			@Override
			public AbstractContainerMenu createMenu(int id, Inventory inventory, Player p) {
				return new SuperBackpackMenu(id, inventory, null);
			}
		};
		player.openMenu(unbound);
		SuperBackpackMenu menu = assertInstanceOf(SuperBackpackMenu.class, player.containerMenu);
		// the filtered slots take only their own item
		assertFalse(menu.slots.get(84).mayPlace(new ItemStack(LanvirelModItems.CHITIN.get())));
		assertTrue(menu.slots.get(84).mayPlace(new ItemStack(LanvirelModItems.SEALED_GOLDEN_SCARAB.get())));
		assertTrue(menu.slots.get(92).mayPlace(new ItemStack(LanvirelModItems.VITALITY_VIEWFINDER.get())));
		// a shift-click out of the satchel fills the hotbar's last slot first
		menu.slots.get(5).set(new ItemStack(LanvirelModItems.CHITIN.get(), 7));
		click(server, 5, ClickType.QUICK_MOVE);
		assertSame(menu, player.containerMenu);
		assertTrue(menu.slots.get(5).getItem().isEmpty());
		// Inventory slot 8 is the last hotbar slot. The test expects all 7 chitin there and the
		// menu still open.
		assertEquals(7, player.getInventory().getItem(8).getCount());
		// on close the contents go back to a live player
		menu.slots.get(3).set(new ItemStack(LanvirelModItems.CHITIN.get(), 5));
		close(server);
		assertTrue(menu.slots.get(3).getItem().isEmpty());
		// 7 from the shift-click plus the 5 given back on close make 12 in slot 8.
		assertEquals(12, player.getInventory().getItem(8).getCount());

		// and are dropped for a player who left
		player.openMenu(unbound);
		SuperBackpackMenu left = assertInstanceOf(SuperBackpackMenu.class, player.containerMenu);
		left.slots.get(0).set(new ItemStack(LanvirelModItems.CHITIN.get(), 3));
		// A client tick lets the client take in the reopened menu before the player disconnects.
		// The server tick that follows is when the test expects the contents to be dropped.
		Minecraft.getInstance().tick();
		LanvirelStart.disconnect();
		server.tick();
		assertTrue(left.slots.get(0).getItem().isEmpty());
		// Slot 8 still at 12 shows that the 3 chitin were not handed to the player who left.
		assertEquals(12, player.getInventory().getItem(8).getCount());
		java.util.List<ItemEntity> drops = new java.util.ArrayList<>();
		server.overworld().getAllEntities().forEach(e -> {
			if (e instanceof ItemEntity item)
				drops.add(item);
		});
		// There is exactly one item entity, holding 3: the dropped stack, with no other item lying
		// in the overworld.
		assertEquals(1, drops.size());
		assertEquals(3, drops.getFirst().getItem().getCount());
	}

	@Test
	void heldMenuClosesWhenTheSatchelLeavesTheHand() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = LanvirelStart.join(server, server.overworld());
		ItemStack satchel = new ItemStack(LanvirelModItems.SINGULARITY_SATCHEL.get());
		player.setItemInHand(InteractionHand.OFF_HAND, satchel);
		LanvirelStart.use(server, InteractionHand.OFF_HAND);
		assertInstanceOf(SuperBackpackMenu.class, player.containerMenu);
		// The copy is equal in item and data but is a different object. The test expects the next
		// tick to close the menu even though the hand still holds an equal satchel.
		player.setItemInHand(InteractionHand.OFF_HAND, satchel.copy());
		server.tick();
		assertSame(player.inventoryMenu, player.containerMenu);
	}

	@Test
	void prowlerPackHolds27SlotsButNoOtherPack() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = LanvirelStart.join(server, server.overworld());
		ItemStack pack = new ItemStack(LanvirelModItems.PROWLER_PACK.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, pack);
		player.getInventory().setItem(9, new ItemStack(LanvirelModItems.PROWLER_PACK.get()));
		player.getInventory().setItem(10, new ItemStack(LanvirelModItems.CHITIN.get(), 4));
		player.getInventory().setItem(11, new ItemStack(LanvirelModItems.CHITIN.get(), 5));
		LanvirelStart.use(server, InteractionHand.MAIN_HAND);
		BackpackMenu menu = assertInstanceOf(BackpackMenu.class, player.containerMenu);
		// 27 pack slots plus the player's 36; menu slots 27, 28 and 29 are inventory slots 9, 10
		// and 11.
		assertEquals(27 + 36, menu.slots.size());
		// shift-clicks: the pack refuses a pack; the second chitin merges onto the first
		for (int slot = 27; slot <= 29; slot++)
			click(server, slot, ClickType.QUICK_MOVE);
		assertFalse(player.getInventory().getItem(9).isEmpty());
		assertTrue(player.getInventory().getItem(10).isEmpty());
		assertTrue(player.getInventory().getItem(11).isEmpty());
		ResourceHandler<ItemResource> inside = pack.getCapability(Capabilities.Item.ITEM, ItemAccess.forPlayerSlot(player, player.getInventory().getSelectedSlot()));
		assertEquals(27, inside.size());
		// The 4 chitin and then the 5 chitin go into the first slot as 9, leaving slot 1 empty.
		assertEquals(9, inside.getAmountAsInt(0));
		assertTrue(inside.getResource(1).isEmpty());
		// tossing the other pack from its slot closes the menu of the held one
		click(server, 27, ClickType.THROW);
		assertNotSame(menu, player.containerMenu);
		assertTrue(player.getInventory().getItem(9).isEmpty());
	}
}
