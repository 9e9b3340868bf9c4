/*
 * Four armour pieces share an abstract base whose constructor is private, so only these nested
 * classes can extend it. Each piece adds its equipment slot to the properties before passing them
 * up. Helmet, leggings and boots return true from makesPiglinsNeutral for any stack and wearer.
 */
package net.lanvirel.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Armour set. Each piece is worn in the slot its class names; the helmet, leggings and boots keep
 * piglins neutral.
 */
public abstract class SpacetimeItem extends Item {
	/**
	 * Private, so the nested piece classes are the only possible subclasses.
	 */
	private SpacetimeItem(Item.Properties properties) {
		super(properties);
	}

	public static class Helmet extends SpacetimeItem {
		public Helmet(Item.Properties properties) {
			// equippable is applied to the given properties, so callers pass only the other
			// settings.
			super(properties.equippable(EquipmentSlot.HEAD));
		}

		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}

	public static class Chestplate extends SpacetimeItem {
		public Chestplate(Item.Properties properties) {
			// No piglin override here, so only the chestplate keeps Item's default answer.
			super(properties.equippable(EquipmentSlot.CHEST));
		}
	}

	public static class Leggings extends SpacetimeItem {
		public Leggings(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.LEGS));
		}

		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}

	public static class Boots extends SpacetimeItem {
		public Boots(Item.Properties properties) {
			super(properties.equippable(EquipmentSlot.FEET));
		}

		@Override
		public boolean makesPiglinsNeutral(ItemStack itemstack, LivingEntity wearer) {
			return true;
		}
	}
}
