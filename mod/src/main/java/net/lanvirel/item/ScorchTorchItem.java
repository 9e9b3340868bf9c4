/*
 * Plain item with no overrides beyond its Item.Properties.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class ScorchTorchItem extends Item {
	public ScorchTorchItem(Item.Properties properties) {
		super(properties);
	}
}
