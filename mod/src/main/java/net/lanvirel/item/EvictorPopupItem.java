/*
 * Plain item with no behaviour beyond the properties passed in.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class EvictorPopupItem extends Item {
	public EvictorPopupItem(Item.Properties properties) {
		super(properties);
	}
}
