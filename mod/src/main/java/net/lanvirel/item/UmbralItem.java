/*
 * Four armour pieces share one abstract base, and each nested class sets its equip slot on the
 * given properties before the base constructor stores them. Each piece overrides the NeoForge item
 * hook for piglin neutrality, and the answer never depends on the stack or the wearer.
 */
package net.lanvirel.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Armour set. Each piece is worn in the slot its class names; all pieces keep piglins neutral.
 */
public abstract class UmbralItem extends Item {
	/**
	 * This constructor is private, so only the nested classes in this file can subclass the base;
	 * nested classes may call a private constructor of their enclosing class.
	 */
	private UmbralItem(Item.Properties properties) {
		super(properties);
	}

	public static class Helmet extends UmbralItem {
		public Helmet(Item.Properties properties) {
			// The equippable component is applied last, so it replaces any equippable component
			// the caller had already put on these properties.
			super(properties.equippable(EquipmentSlot.HEAD));
		}

		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}

	public static class Chestplate extends UmbralItem {
		public Chestplate(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.CHEST));
		}

		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}

	public static class Leggings extends UmbralItem {
		public Leggings(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.LEGS));
		}

		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}

	public static class Boots extends UmbralItem {
		public Boots(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.FEET));
		}

		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}
}
