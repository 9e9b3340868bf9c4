/*
 * Four wearable pieces share one abstract base. Each piece's constructor sets its equipment slot
 * on the properties before passing them up, so callers never pick the slot themselves.
 */
package net.lanvirel.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Armour set. Each piece is worn in the slot its class names; all pieces keep piglins neutral.
 */
public abstract class InfernalItem extends Item {
	/**
	 * Being private, this constructor lets only the nested classes below extend the base.
	 */
	private InfernalItem(Item.Properties properties) {
		super(properties);
	}

	public static class Helmet extends InfernalItem {
		public Helmet(Item.Properties properties) {
			// The slot is fixed here; any slot already set on the properties passed in is replaced
			// by this one.
			super(properties.equippable(EquipmentSlot.HEAD));
		}

		/**
		 * Returns true for any stack and any wearer, with no further check.
		 */
		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}

	public static class Chestplate extends InfernalItem {
		public Chestplate(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.CHEST));
		}

		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}

	public static class Leggings extends InfernalItem {
		public Leggings(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.LEGS));
		}

		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}

	public static class Boots extends InfernalItem {
		public Boots(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.FEET));
		}

		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}
}
