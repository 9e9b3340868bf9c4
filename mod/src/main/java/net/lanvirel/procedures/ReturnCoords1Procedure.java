/*
 * Builds a "x / y / z" text from the target_1 coordinates stored in a held WARP_WAYFINDER's custom
 * data. The main hand is preferred over the off hand. A null entity gives an empty string.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ReturnCoords1Procedure {
	public static String execute(Entity entity) {
		if (entity == null)
			return "";
		// Each coordinate is read from a fresh copyTag of the same stack. A missing key falls back
		// to 0, so a new wayfinder shows "0.0 / 0.0 / 0.0".
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			// The doubles are joined with Java's default formatting. For example, x 12.5, y 64 and
			// z -3 become "12.5 / 64.0 / -3.0".
			return (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDoubleOr("target_1_x", 0) + " / "
					+ (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDoubleOr("target_1_y", 0) + " / "
					+ (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDoubleOr("target_1_z", 0);
		} else if ((entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			// The off-hand path is used only when the main hand lacks a wayfinder. It builds the
			// same format from the off-hand stack.
			return (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDoubleOr("target_1_x", 0) + " / "
					+ (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDoubleOr("target_1_y", 0) + " / "
					+ (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDoubleOr("target_1_z", 0);
		}
		// Non-living entities also land here, because their hand stacks are ItemStack.EMPTY.
		return "No wayfinder found";
	}
}
