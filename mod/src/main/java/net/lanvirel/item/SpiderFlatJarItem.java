/*
 * Plain item with no overrides of its own.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SpiderFlatJarItem extends Item {
	public SpiderFlatJarItem(Item.Properties properties) {
		super(properties);
	}
}
