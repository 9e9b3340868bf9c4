/*
 * Item with no behaviour beyond the base class; all settings come from the properties passed in.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class AbyssalAxeItem extends Item {
	public AbyssalAxeItem(Item.Properties properties) {
		super(properties);
	}
}
