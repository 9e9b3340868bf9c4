/*
 * Plain item with only the behaviour its Item.Properties give it.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SpacetimeIngotItem extends Item {
	public SpacetimeIngotItem(Item.Properties properties) {
		super(properties);
	}
}
