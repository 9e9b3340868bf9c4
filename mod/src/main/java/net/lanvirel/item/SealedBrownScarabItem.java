/*
 * Plain item that only passes its Item.Properties to Item.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class SealedBrownScarabItem extends Item {
	public SealedBrownScarabItem(Item.Properties properties) {
		super(properties);
	}
}
