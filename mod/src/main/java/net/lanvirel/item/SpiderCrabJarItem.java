/*
 * Plain item that only forwards its Item.Properties.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SpiderCrabJarItem extends Item {
	public SpiderCrabJarItem(Item.Properties properties) {
		super(properties);
	}
}
