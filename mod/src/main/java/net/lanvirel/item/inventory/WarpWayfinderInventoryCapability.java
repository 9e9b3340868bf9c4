/*
 * Item handler that reads and writes a stack's slots through the given ItemAccess, so the items
 * are stored in the stack's own data component rather than in a separate object.
 */
package net.lanvirel.item.inventory;

import net.minecraft.core.component.DataComponents;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemAccessItemHandler;

/**
 * The wayfinder's three marker slots (0 to 2, read by Marker1tip to Marker3tip), kept in the
 * stack's container component.
 */
public class WarpWayfinderInventoryCapability extends ItemAccessItemHandler {
	public WarpWayfinderInventoryCapability(ItemAccess itemAccess) {
		super(itemAccess, DataComponents.CONTAINER, 3);
	}
}
