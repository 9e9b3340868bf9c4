/*
 * Checks whether a warp wayfinder in the entity's hand points to a dimension other than the
 * current one. It reads the string "target_1_dimension" from the held stack's custom data and
 * compares it with the text form of the current dimension key. The result is false when the two
 * match or no target is stored, and true otherwise.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;

public class Tel1dimensionmatchProcedure {
	/**
	 * The current dimension comes from the world as a Level, or from a WorldGenLevel's level. Any
	 * other world is compared as if it were the overworld.
	 */
	public static boolean execute(LevelAccessor world, Entity entity) {
		// A null entity gives false, while an entity with no wayfinder in either hand gives true.
		if (entity == null)
			return false;
		// The main hand takes priority. The offhand is checked only when the main hand does not
		// hold a wayfinder.
		if ((((entity instanceof LivingEntity _livingEntity ? _livingEntity.getMainHandItem() : ItemStack.EMPTY)).getItem() == LanvirelModItems.WARP_WAYFINDER.get())) {
			// The current dimension key is compared as a string with target_1_dimension. A value
			// shorter than 2 characters counts as unset.
			if (((("" + (world instanceof Level _dimensionLevel ? _dimensionLevel.dimension() : world instanceof WorldGenLevel _genLevel ? _genLevel.getLevel().dimension() : Level.OVERWORLD)))
					.equals(((entity instanceof LivingEntity _livingEntity ? _livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("target_1_dimension", "")))
					|| ((entity instanceof LivingEntity _livingEntity ? _livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("target_1_dimension", "")).length() < 2)) {
				// Example: a stack with no custom data yields "", of length 0, so the result is
				// false.
				return false;
			}
		} else if ((((entity instanceof LivingEntity _livingEntity ? _livingEntity.getOffhandItem() : ItemStack.EMPTY)).getItem() == LanvirelModItems.WARP_WAYFINDER.get())) {
			// Repeats the main-hand test on the offhand stack.
			if (((("" + (world instanceof Level _dimensionLevel ? _dimensionLevel.dimension() : world instanceof WorldGenLevel _genLevel ? _genLevel.getLevel().dimension() : Level.OVERWORLD)))
					.equals(((entity instanceof LivingEntity _livingEntity ? _livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("target_1_dimension", "")))
					|| ((entity instanceof LivingEntity _livingEntity ? _livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("target_1_dimension", "")).length() < 2)) {
				return false;
			}
		}
		// Also true when neither hand holds a wayfinder.
		return true;
	}
}
