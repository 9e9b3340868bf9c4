/*
 * Decides whether the Warp Wayfinder an entity holds has its first two target slots filled and its
 * third still empty. The main hand is checked first. The off hand is read only when the main-hand
 * item is not a Warp Wayfinder, so a main-hand wayfinder that fails the test gives false even if
 * the off-hand one would pass. A slot counts as filled when any of its three stored coordinates,
 * read from the stack's custom data, is non-zero.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class Way3diorderProcedure {
	/**
	 * Returns false for null, for non-living entities (they are given an empty stack, which does
	 * not match the wayfinder item) and whenever the wayfinder that gets tested fails.
	 */
	public static boolean execute(Entity entity) {
		if (entity == null)
			return false;
		// Every read below fetches the main-hand stack and its custom data again. A missing key
		// reads as 0.0, so a wayfinder with no stored targets has all three slots empty and fails.
		if ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY)
				.getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			// Example: target_1 = (10, 64, -5), target_2 = (0, 70, 0) and no target_3 keys gives
			// true, while setting target_3_y to 64 makes it false. A target saved exactly at (0,
			// 0, 0) counts as unset here.
			if (((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY)
					.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
					.getDoubleOr("target_2_x", 0.0) != 0
					|| (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_2_y", 0.0) != 0
					|| (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_2_z", 0.0) != 0)
					&& ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_1_x", 0.0) != 0
							|| (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY)
									.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
									.getDoubleOr("target_1_y", 0.0) != 0
							|| (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY)
									.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
									.getDoubleOr("target_1_z", 0.0) != 0)
					&& (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_3_x", 0.0) == 0
					&& (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_3_y", 0.0) == 0
					&& (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getMainHandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_3_z", 0.0) == 0)
				return true;
		} else if ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get()) {
			// Same test as the main-hand branch, run on the off-hand stack with the target 1 and
			// target 2 groups swapped. All groups are joined by &&, so the order does not change
			// the result.
			if (((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY)
					.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
					.getDoubleOr("target_1_x", 0.0) != 0
					|| (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_1_y", 0.0) != 0
					|| (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_1_z", 0.0) != 0)
					&& ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_2_x", 0.0) != 0
							|| (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY)
									.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
									.getDoubleOr("target_2_y", 0.0) != 0
							|| (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY)
									.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
									.getDoubleOr("target_2_z", 0.0) != 0)
					&& (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_3_x", 0.0) == 0
					&& (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_3_y", 0.0) == 0
					&& (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getOffhandItem() : ItemStack.EMPTY)
							.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag()
							.getDoubleOr("target_3_z", 0.0) == 0)
				return true;
		}
		// Reached when neither hand holds a wayfinder, or when the tested wayfinder's slots do not
		// match the required pattern.
		return false;
	}
}
