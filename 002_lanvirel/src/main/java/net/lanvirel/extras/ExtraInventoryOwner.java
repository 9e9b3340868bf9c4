/*
 * Lets an entity supply the container that ExtraFabricData.inventory returns.
 */
package net.lanvirel.extras;

import net.minecraft.world.Container;

public interface ExtraInventoryOwner {
    Container extraTriggersInventory();
}
