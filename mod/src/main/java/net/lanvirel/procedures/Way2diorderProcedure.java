/*
 * Tells whether a held warp wayfinder has a nonzero first target and an all-zero second one. It
 * returns true only when the checked stack has at least one nonzero target_1 coordinate and all
 * three target_2 coordinates equal zero. The main-hand stack is examined first, and the off hand
 * only when the main hand holds no wayfinder. A null entity, a non-living entity, or one holding
 * no wayfinder gets false.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class Way2diorderProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// If the main hand holds a wayfinder whose data fails the test, control skips the off-hand
		// branch and reaches the final false, even if an off-hand wayfinder would pass.
		if ((entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			// The three target_1 tests are grouped in parentheses so the OR is settled before the
			// ANDs. Without them, a nonzero target_1_x alone would return true even with a second
			// target present. Missing keys read as zero, so with target_1 = (10, 0, -5) and no
			// target_2 keys the result is true, while adding target_2_y = 70 makes it false.
			if (((((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_1_x", 0) != 0)
					|| (((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_1_y", 0) != 0)
					|| (((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_1_z", 0) != 0))
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_x", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_y", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_z", 0) == 0) {
				return true;
			}
		} else if ((entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			if (((((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_1_x", 0) != 0)
					|| (((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_1_y", 0) != 0)
					|| (((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_1_z", 0) != 0))
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_x", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_y", 0) == 0
					&& ((CustomData) (entity instanceof LivingEntity livingEntity ? livingEntity.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDoubleOr("target_2_z", 0) == 0) {
				return true;
			}
		}
		return false;
	}
}
