/*
 * Plain item; nothing is overridden beyond Item.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SpectralShardItem extends Item {
	public SpectralShardItem(Item.Properties properties) {
		super(properties);
	}
}
