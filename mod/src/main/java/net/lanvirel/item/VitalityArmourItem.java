/*
 * Four armour pieces share one abstract base and add no behaviour of their own. Each nested class
 * only sets its equip slot on the given properties.
 */
package net.lanvirel.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

/**
 * Armour set. Each piece is worn in the slot its class names.
 */
public abstract class VitalityArmourItem extends Item {
	/**
	 * This constructor is private, so only the nested classes here can extend the base.
	 */
	private VitalityArmourItem(Item.Properties properties) {
		super(properties);
	}

	public static class Helmet extends VitalityArmourItem {
		public Helmet(Item.Properties properties) {
			// The equippable component is applied last, so it replaces any equippable component
			// already on the properties.
			super(properties.equippable(EquipmentSlot.HEAD));
		}
	}

	public static class Chestplate extends VitalityArmourItem {
		public Chestplate(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.CHEST));
		}
	}

	public static class Leggings extends VitalityArmourItem {
		public Leggings(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.LEGS));
		}
	}

	public static class Boots extends VitalityArmourItem {
		public Boots(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.FEET));
		}
	}
}
