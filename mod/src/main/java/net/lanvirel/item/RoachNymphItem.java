/*
 * Plain item whose behaviour is set only by the Item.Properties given at construction.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class RoachNymphItem extends Item {
	public RoachNymphItem(Item.Properties properties) {
		super(properties);
	}
}
