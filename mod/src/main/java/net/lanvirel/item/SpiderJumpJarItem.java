/*
 * Plain item with nothing beyond its Item.Properties.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SpiderJumpJarItem extends Item {
	public SpiderJumpJarItem(Item.Properties properties) {
		super(properties);
	}
}
