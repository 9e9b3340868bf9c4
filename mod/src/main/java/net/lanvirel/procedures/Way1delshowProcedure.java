/*
 * Decides whether the first wayfinder target should be shown. The result is false only when a warp
 * wayfinder is held and its target_1 coordinates are all zero or absent. It returns true in every
 * other case, including when no wayfinder is held.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class Way1delshowProcedure {
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// The main hand is checked first, so when it holds a wayfinder the offhand is never looked
		// at.
		if (((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get())) {
			{
				CustomData _ist = (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
				// Missing keys read as 0.0, so an unset target counts as empty. A target at (0,
				// 64, 0) still returns true because y is not zero.
				if (_ist.copyTag().getDoubleOr("target_1_x", 0.0) == 0 && _ist.copyTag().getDoubleOr("target_1_y", 0.0) == 0 && _ist.copyTag().getDoubleOr("target_1_z", 0.0) == 0)
					return false;
			}
		} else if (((entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get())) {
			{
				CustomData _ist = (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
				if (_ist.copyTag().getDoubleOr("target_1_x", 0.0) == 0 && _ist.copyTag().getDoubleOr("target_1_y", 0.0) == 0 && _ist.copyTag().getDoubleOr("target_1_z", 0.0) == 0)
					return false;
			}
		}
		return true;
	}
}
