/*
 * Plain item with no behaviour beyond its Item.Properties.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SpectralIngotItem extends Item {
	public SpectralIngotItem(Item.Properties properties) {
		super(properties);
	}
}
