/*
 * Plain item with no behaviour beyond what its given properties configure.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class BucketOfMaggotsItem extends Item {
	public BucketOfMaggotsItem(Item.Properties properties) {
		super(properties);
	}
}
