/*
 * Plain item; nothing here changes the Item.Properties it receives.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class ScarabSealItem extends Item {
	public ScarabSealItem(Item.Properties properties) {
		super(properties);
	}
}
