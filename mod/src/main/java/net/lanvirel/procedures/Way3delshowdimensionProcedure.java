/*
 * Reports whether the held warp wayfinder's third target is set and matches the current dimension.
 * It returns false when the target_3 coordinates are all zero or the stored target_3_dimension
 * text differs from the level's dimension, and true otherwise. The main hand is checked first and
 * the off hand only if the main hand holds no wayfinder. An entity holding none gets true and a
 * null entity gets false. It extends Way3delshowProcedure with the dimension test.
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

public class Way3delshowdimensionProcedure {
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return false;
		if ((entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			// The coordinate test runs first, so the dimension is only compared for a wayfinder
			// whose third target is not all zero.
			if (((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_x", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_y", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_z", 0) == 0) {
				return false;
			} else if (!("" + (world instanceof Level _lvl ? _lvl.dimension() : world instanceof WorldGenLevel _wgl ? _wgl.getLevel().dimension() : Level.OVERWORLD) + "")
					.equals(((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getStringOr("target_3_dimension", ""))) {
				// Reached on a text mismatch: the level's dimension key is turned into a string by
				// concatenation and compared exactly with the stored target_3_dimension, so the
				// stored value must use that same text form. A null world, or one that is neither
				// a Level nor a WorldGenLevel, is taken to be the overworld for this comparison.
				return false;
			}
		} else if ((entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			if (((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_x", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_y", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_z", 0) == 0) {
				return false;
			} else if (!("" + (world instanceof Level _lvl ? _lvl.dimension() : world instanceof WorldGenLevel _wgl ? _wgl.getLevel().dimension() : Level.OVERWORLD) + "")
					.equals(((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getStringOr("target_3_dimension", ""))) {
				return false;
			}
		}
		return true;
	}
}
