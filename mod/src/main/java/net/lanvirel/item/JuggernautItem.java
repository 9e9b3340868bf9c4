/*
 * Four wearable pieces share one abstract base, and each constructor fixes the equipment slot. No
 * piece overrides any wear behaviour.
 */
package net.lanvirel.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

/**
 * Armour set. Each piece is worn in the slot its class names.
 */
public abstract class JuggernautItem extends Item {
	/**
	 * Being private, this constructor lets only the nested classes below extend the base.
	 */
	private JuggernautItem(Item.Properties properties) {
		super(properties);
	}

	public static class Helmet extends JuggernautItem {
		public Helmet(Item.Properties properties) {
			// The slot is set here, so the properties passed in need no slot.
			super(properties.equippable(EquipmentSlot.HEAD));
		}
	}

	public static class Chestplate extends JuggernautItem {
		public Chestplate(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.CHEST));
		}
	}

	public static class Leggings extends JuggernautItem {
		public Leggings(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.LEGS));
		}
	}

	public static class Boots extends JuggernautItem {
		public Boots(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.FEET));
		}
	}
}
