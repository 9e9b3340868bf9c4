/*
 * Plain item with no behaviour beyond what its given properties configure.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class BrownScarabItem extends Item {
	public BrownScarabItem(Item.Properties properties) {
		super(properties);
	}
}
