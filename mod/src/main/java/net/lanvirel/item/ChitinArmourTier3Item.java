/*
 * Four wearable pieces sharing one abstract base. Each nested class marks its properties as
 * equippable in a fixed slot before the base item is built.
 */
package net.lanvirel.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

/**
 * Armour set. Each piece is worn in the slot its class names.
 */
public abstract class ChitinArmourTier3Item extends Item {
	/**
	 * Private, so only the nested piece classes can extend the base, and every piece reaching it
	 * has already chosen a slot.
	 */
	private ChitinArmourTier3Item(Item.Properties properties) {
		super(properties);
	}

	public static class Helmet extends ChitinArmourTier3Item {
		public Helmet(Item.Properties properties) {
			// equippable is applied to the caller's properties before super runs, so the slot is
			// fixed when the item is constructed.
			super(properties.equippable(EquipmentSlot.HEAD));
		}
	}

	public static class Chestplate extends ChitinArmourTier3Item {
		public Chestplate(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.CHEST));
		}
	}

	public static class Leggings extends ChitinArmourTier3Item {
		public Leggings(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.LEGS));
		}
	}

	public static class Boots extends ChitinArmourTier3Item {
		public Boots(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.FEET));
		}
	}
}
