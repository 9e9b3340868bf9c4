package net.lanvirel.world.inventory;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

class SuperBackpackMenuTest {
	static final Object START = LanvirelStart.LOADER;

	@Test
	void satchelOpensA93SlotMenuThatKeepsItsContentsInTheItem() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		ItemStack satchel = new ItemStack(LanvirelModItems.SINGULARITY_SATCHEL.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, satchel);
		player.getInventory().setItem(9, new ItemStack(LanvirelModItems.CHITIN.get(), 20));

		satchel.getItem().use(server.overworld(), player, InteractionHand.MAIN_HAND);
		SuperBackpackMenu menu = assertInstanceOf(SuperBackpackMenu.class, player.containerMenu);
		assertEquals(93 + 36, menu.slots.size());
		assertEquals(93, menu.getSlots().size());
		// shift-click from the player's inventory (menu slot 93) into the satchel
		menu.quickMoveStack(player, 93);
		assertTrue(player.getInventory().getItem(9).isEmpty());
		assertEquals(20, menu.slots.get(0).getItem().getCount());
		menu.removed(player);
		player.containerMenu = player.inventoryMenu;

		ResourceHandler<ItemResource> inside = satchel.getCapability(Capabilities.Item.ITEM, ItemAccess.forPlayerSlot(player, player.getInventory().getSelectedSlot()));
		assertEquals(93, inside.size());
		assertEquals(LanvirelModItems.CHITIN.get(), inside.getResource(0).getItem());
		assertEquals(20, inside.getAmountAsInt(0));
		assertFalse(inside.isValid(1, ItemResource.of(new ItemStack(LanvirelModItems.SINGULARITY_SATCHEL.get()))));
		assertEquals(64, inside.getCapacityAsLong(1, ItemResource.of(new ItemStack(LanvirelModItems.CHITIN.get()))));

		// reopened, it shows the same contents; tossing a satchel closes it
		satchel.getItem().use(server.overworld(), player, InteractionHand.MAIN_HAND);
		SuperBackpackMenu again = assertInstanceOf(SuperBackpackMenu.class, player.containerMenu);
		assertEquals(20, again.slots.get(0).getItem().getCount());
		assertTrue(again.stillValid(player));
		NeoForge.EVENT_BUS.post(new ItemTossEvent(new ItemEntity(server.overworld(), 0, 64, 0, new ItemStack(LanvirelModItems.SINGULARITY_SATCHEL.get())), player));
		assertNotSame(again, player.containerMenu);
	}

	@Test
	void unboundMenuGivesItsContentsBackOrDropsThemAndRoutesShiftClicks() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		SuperBackpackMenu menu = new SuperBackpackMenu(1, player.getInventory(), null);
		assertTrue(menu.stillValid(player));
		// the filtered slots take only their own item
		assertFalse(menu.slots.get(84).mayPlace(new ItemStack(LanvirelModItems.CHITIN.get())));
		assertTrue(menu.slots.get(84).mayPlace(new ItemStack(LanvirelModItems.SEALED_GOLDEN_SCARAB.get())));
		assertTrue(menu.slots.get(92).mayPlace(new ItemStack(LanvirelModItems.VITALITY_VIEWFINDER.get())));
		// a shift-click out of the satchel fills the hotbar's last slot first
		menu.slots.get(5).set(new ItemStack(LanvirelModItems.CHITIN.get(), 7));
		menu.quickMoveStack(player, 5);
		assertTrue(menu.slots.get(5).getItem().isEmpty());
		assertEquals(7, player.getInventory().getItem(8).getCount());
		// on close the contents go back to a live player
		menu.slots.get(3).set(new ItemStack(LanvirelModItems.CHITIN.get(), 5));
		menu.removed(player);
		assertTrue(menu.slots.get(3).getItem().isEmpty());
		assertEquals(12, player.getInventory().getItem(8).getCount());

		// and are dropped for a player who left
		SuperBackpackMenu left = new SuperBackpackMenu(2, player.getInventory(), null);
		left.slots.get(0).set(new ItemStack(LanvirelModItems.CHITIN.get(), 3));
		player.setDisconnected();
		left.removed(player);
		assertTrue(left.slots.get(0).getItem().isEmpty());
		assertEquals(12, player.getInventory().getItem(8).getCount());
		java.util.List<ItemEntity> drops = new java.util.ArrayList<>();
		server.overworld().getAllEntities().forEach(e -> {
			if (e instanceof ItemEntity item)
				drops.add(item);
		});
		assertEquals(1, drops.size());
		assertEquals(3, drops.getFirst().getItem().getCount());
	}

	@Test
	void heldMenuClosesWhenTheSatchelLeavesTheHand() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		ItemStack satchel = new ItemStack(LanvirelModItems.SINGULARITY_SATCHEL.get());
		player.setItemInHand(InteractionHand.OFF_HAND, satchel);
		satchel.getItem().use(server.overworld(), player, InteractionHand.OFF_HAND);
		SuperBackpackMenu menu = assertInstanceOf(SuperBackpackMenu.class, player.containerMenu);
		assertTrue(menu.stillValid(player));
		player.setItemInHand(InteractionHand.OFF_HAND, satchel.copy());
		assertFalse(menu.stillValid(player));
	}

	@Test
	void prowlerPackHolds27SlotsButNoOtherPack() {
		MinecraftServer server = LanvirelStart.server();
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		ItemStack pack = new ItemStack(LanvirelModItems.PROWLER_PACK.get());
		player.setItemInHand(InteractionHand.MAIN_HAND, pack);
		player.getInventory().setItem(9, new ItemStack(LanvirelModItems.PROWLER_PACK.get()));
		player.getInventory().setItem(10, new ItemStack(LanvirelModItems.CHITIN.get(), 4));
		pack.getItem().use(server.overworld(), player, InteractionHand.MAIN_HAND);
		BackpackMenu menu = assertInstanceOf(BackpackMenu.class, player.containerMenu);
		assertEquals(27 + 36, menu.slots.size());
		menu.quickMoveStack(player, 27);
		menu.quickMoveStack(player, 28);
		assertFalse(player.getInventory().getItem(9).isEmpty());
		assertTrue(player.getInventory().getItem(10).isEmpty());
		ResourceHandler<ItemResource> inside = pack.getCapability(Capabilities.Item.ITEM, ItemAccess.forPlayerSlot(player, player.getInventory().getSelectedSlot()));
		assertEquals(27, inside.size());
		assertEquals(4, inside.getAmountAsInt(0));
		// tossing a pack closes its menu
		NeoForge.EVENT_BUS.post(new ItemTossEvent(new ItemEntity(server.overworld(), 0, 64, 0, new ItemStack(LanvirelModItems.PROWLER_PACK.get())), player));
		assertNotSame(menu, player.containerMenu);
	}
}
