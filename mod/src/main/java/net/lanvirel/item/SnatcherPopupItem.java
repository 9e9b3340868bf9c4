/*
 * Plain item whose behaviour comes only from the given properties.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SnatcherPopupItem extends Item {
	public SnatcherPopupItem(Item.Properties properties) {
		super(properties);
	}
}
