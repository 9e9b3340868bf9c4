/*
 * Plain item; all its behaviour comes from the properties passed in.
 */
package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class TemporalGuardianItem extends Item {
	public TemporalGuardianItem(Item.Properties properties) {
		super(properties);
	}
}
