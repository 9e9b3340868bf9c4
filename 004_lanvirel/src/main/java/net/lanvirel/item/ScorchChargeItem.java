package net.lanvirel.item;

import net.minecraft.world.item.Item;

public class ScorchChargeItem extends Item {
	public ScorchChargeItem(Item.Properties properties) {
		super(properties);
	}
}
