/*
 * Exposes a singularity satchel's contents as a 93-slot item handler kept in the CONTAINER data
 * component of the item reached through the given ItemAccess. Slots take up to 64 of any item but
 * a singularity satchel. A static toss listener closes an open SuperBackpackMenu when a satchel is
 * thrown away.
 */
package net.lanvirel.item.inventory;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.world.inventory.SuperBackpackMenu;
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
public class SingularitySatchelInventoryCapability extends ItemAccessItemHandler {

	@SubscribeEvent
	public static void onItemDropped(ItemTossEvent event) {
		// Tossing any singularity satchel closes an open SuperBackpackMenu; other menus stay open.
		if (event.getEntity().getItem().getItem() == LanvirelModItems.SINGULARITY_SATCHEL.get()) {
			Player player = event.getPlayer();
			AbstractContainerMenu menu = player.containerMenu;
			if (menu instanceof SuperBackpackMenu) {
				player.closeContainer();
			}
		}
	}

	public SingularitySatchelInventoryCapability(ItemAccess itemAccess) {
		// 93 slots, indexed 0 to 92.
		super(itemAccess, DataComponents.CONTAINER, 93);
	}

	@Override
	public long getCapacityAsLong(int slot, ItemResource resource) {
		// The same limit applies to every slot and every resource.
		return 64;
	}

	@Override
	public boolean isValid(int slot, ItemResource resource) {
		// Refuses singularity satchels in every slot, so a satchel cannot be stored inside
		// another.
		return !(resource.getItem() == LanvirelModItems.SINGULARITY_SATCHEL.get());

	}

	/**
	 * Ignores its argument; the slot count stays as set in the constructor.
	 */
	public void setSize(int size) {
	}
}
