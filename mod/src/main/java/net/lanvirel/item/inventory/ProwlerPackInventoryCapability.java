/*
 * Exposes a prowler pack's contents as a 27-slot item handler kept in the CONTAINER data component
 * of the item reached through the given ItemAccess. Slots take up to 64 of any item but a prowler
 * pack. A static toss listener closes an open BackpackMenu when a prowler pack is thrown away.
 */
package net.lanvirel.item.inventory;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.world.inventory.BackpackMenu;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemAccessItemHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Registers the static listener below on the event bus without manual wiring.
 */
@EventBusSubscriber
public class ProwlerPackInventoryCapability extends ItemAccessItemHandler {

	@SubscribeEvent
	public static void onItemDropped(ItemTossEvent event) {
		// Tossing any prowler pack closes an open BackpackMenu; other menus stay open.
		if (event.getEntity().getItem().getItem() == LanvirelModItems.PROWLER_PACK.get()) {
			Player player = event.getPlayer();
			AbstractContainerMenu menu = player.containerMenu;
			if (menu instanceof BackpackMenu) {
				player.closeContainer();
			}
		}
	}

	public ProwlerPackInventoryCapability(ItemAccess itemAccess) {
		// 27 slots, indexed 0 to 26.
		super(itemAccess, DataComponents.CONTAINER, 27);
	}

	@Override
	public long getCapacityAsLong(int slot, ItemResource resource) {
		// The same limit applies to every slot and every resource.
		return 64;
	}

	@Override
	public boolean isValid(int slot, ItemResource resource) {
		// Refuses prowler packs in every slot, so a pack cannot be stored inside another.
		return !(resource.getItem() == LanvirelModItems.PROWLER_PACK.get());

	}

	/**
	 * Ignores its argument; the slot count stays as set in the constructor.
	 */
	public void setSize(int size) {
	}
}
