/*
 * Plain item with no behaviour beyond what its given properties configure.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class BloodwormGrubItem extends Item {
	public BloodwormGrubItem(Item.Properties properties) {
		super(properties);
	}
}
