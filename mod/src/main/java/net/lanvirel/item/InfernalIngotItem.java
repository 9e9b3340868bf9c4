/*
 * An item with no behaviour beyond the base item; everything comes from the properties passed in.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class InfernalIngotItem extends Item {
	public InfernalIngotItem(Item.Properties properties) {
		super(properties);
	}
}
