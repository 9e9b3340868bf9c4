/*
 * Reports whether the held warp wayfinder has a third target: false when the checked stack's
 * target_3 x, y and z are all zero, and true otherwise, which also covers entities holding no
 * wayfinder. A null entity gives false. It has the same shape as Way2delshowProcedure, using the
 * third target's keys.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class Way3delshowProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// Only the first hand found holding a wayfinder is tested, so a main-hand wayfinder hides
		// the off hand even when only the off-hand one has a third target.
		if ((entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			// Absent keys read as zero, so a stack with no custom data gives false, and the point
			// 0, 0, 0 is treated the same as no point.
			if (((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_x", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_y", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_z", 0) == 0) {
				return false;
			}
		} else if ((entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			if (((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_x", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_y", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_3_z", 0) == 0) {
				return false;
			}
		}
		return true;
	}
}
