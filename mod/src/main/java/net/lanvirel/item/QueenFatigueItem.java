/*
 * Plain item; all of its behaviour comes from the Item.Properties passed in.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class QueenFatigueItem extends Item {
	public QueenFatigueItem(Item.Properties properties) {
		super(properties);
	}
}
