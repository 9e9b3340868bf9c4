/*
 * Plain item; it adds nothing to the Item.Properties it receives.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SpacetimeShardItem extends Item {
	public SpacetimeShardItem(Item.Properties properties) {
		super(properties);
	}
}
