/*
 * Item with no behaviour beyond the base class; all settings come from the properties passed in.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class AbyssAtomiserItem extends Item {
	public AbyssAtomiserItem(Item.Properties properties) {
		super(properties);
	}
}
