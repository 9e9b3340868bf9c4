/*
 * Plain item; nothing is added to its Item.Properties.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SilkSlingerItem extends Item {
	public SilkSlingerItem(Item.Properties properties) {
		super(properties);
	}
}
