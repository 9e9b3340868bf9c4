/*
 * Plain item; its behaviour comes only from its Item.Properties.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SpiderJarItem extends Item {
	public SpiderJarItem(Item.Properties properties) {
		super(properties);
	}
}
