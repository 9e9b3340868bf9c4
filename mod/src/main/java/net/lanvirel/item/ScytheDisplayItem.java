/*
 * Plain item with no behaviour of its own beyond its Item.Properties.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class ScytheDisplayItem extends Item {
	public ScytheDisplayItem(Item.Properties properties) {
		super(properties);
	}
}
