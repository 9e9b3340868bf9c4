/*
 * Plain item with no behaviour of its own beyond the Item.Properties it is given.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class ProwlerParachuteItem extends Item {
	public ProwlerParachuteItem(Item.Properties properties) {
		super(properties);
	}
}
