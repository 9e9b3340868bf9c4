/*
 * Records in each held stack's custom data which hand holds an item of the ticking stack's type.
 * It also clears "usingff" in persistent data when the main hand holds neither the formic
 * fireblaster nor the hypnotic hellblaster.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class FormicFireblasterItemInInventoryTickProcedure {
	public static void execute(Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		// Compares items, not stacks, so the tag goes on whatever main-hand stack has the same
		// item, not necessarily itemstack itself.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == itemstack.getItem()) {
			{
				final String _tagName = "mainhand";
				final boolean _tagValue = true;
				CustomData.update(DataComponents.CUSTOM_DATA, (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY), tag -> tag.putBoolean(_tagName, _tagValue));
			}
		}
		// Runs after the main-hand check, so when both hands hold the same item the offhand stack
		// gets "mainhand" = false and the main-hand stack keeps true.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == itemstack.getItem()) {
			{
				final String _tagName = "mainhand";
				final boolean _tagValue = false;
				CustomData.update(DataComponents.CUSTOM_DATA, (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY), tag -> tag.putBoolean(_tagName, _tagValue));
			}
		}
		// Non-living entities read ItemStack.EMPTY here, whose item matches neither blaster, so
		// they always get "usingff" cleared.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() != LanvirelModItems.FORMIC_FIREBLASTER.get()) {
			if ((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() != LanvirelModItems.HYPNOTIC_HELLBLASTER.get()) {
				entity.getPersistentData().putBoolean("usingff", false);
			}
		}
	}
}
