/*
 * Reports whether a held warp wayfinder has a second target: false when the checked stack's
 * target_2 x, y and z are all zero, true otherwise, including when no wayfinder is held at all.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class Way2delshowProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// The main hand takes precedence, so a main-hand wayfinder stops the off hand from being
		// examined. A non-living entity is checked against an empty stack and ends in true.
		if ((entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			// Absent keys read as 0.0, so a stack without custom data yields false, and a point
			// stored at exactly 0, 0, 0 looks unset. With y = 64 and x = z = 0 the test fails and
			// true is returned.
			if (((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_x", 0.0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_y", 0.0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_z", 0.0) == 0) {
				return false;
			}
		} else if ((entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			if (((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_x", 0.0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_y", 0.0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_z", 0.0) == 0) {
				return false;
			}
		}
		return true;
	}
}
