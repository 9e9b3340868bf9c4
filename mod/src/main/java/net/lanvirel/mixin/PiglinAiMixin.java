/*
 * Makes piglins treat a wearer as wearing safe armour when any armour slot holds one of the mod's
 * set pieces and that piece's makesPiglinsNeutral accepts the stack and wearer. It checks the
 * Infernal, Umbral, Spectral, Eternal, Spacetime and Immortal armour types slot by slot. A match
 * sets the return value to true, which cancels the vanilla method. If nothing matches, no value is
 * set and vanilla's own check runs as usual.
 */
package net.lanvirel.mixin;

import net.lanvirel.item.EternalItem;
import net.lanvirel.item.ImmortalItem;
import net.lanvirel.item.InfernalItem;
import net.lanvirel.item.SpacetimeItem;
import net.lanvirel.item.SpectralItem;
import net.lanvirel.item.UmbralItem;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.piglin.PiglinAi;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PiglinAi.class)
public abstract class PiglinAiMixin {
	/**
	 * Injects at HEAD, so a true answer here stops the vanilla armour check from running at all.
	 */
	@Inject(method = "isWearingSafeArmor(Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"), cancellable = true)
	private static void isWearingSafeArmor(LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
		// Each slot in the ARMOR group is tested against every piece type. A piece type is not
		// tied to its matching slot, so a helmet type found in any armour slot still counts.
		for (EquipmentSlot equipmentSlot : EquipmentSlotGroup.ARMOR) {
			// An empty slot yields an air item that matches none of these types. The stack re-read
			// from the slot is passed to makesPiglinsNeutral along with the wearer, so that method
			// can decide per stack.
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof InfernalItem.Helmet helmetItem && helmetItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				// The loop does not return after a match, so later slots and types are still
				// checked. setting true again does not change the result.
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof InfernalItem.Chestplate chestplateItem && chestplateItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof InfernalItem.Leggings leggingsItem && leggingsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof InfernalItem.Boots bootsItem && bootsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			// The same four-piece check repeats for each armour family below; the pattern
			// variables are scoped to their own if, so the names can be reused.
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof UmbralItem.Helmet helmetItem && helmetItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof UmbralItem.Chestplate chestplateItem && chestplateItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof UmbralItem.Leggings leggingsItem && leggingsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof UmbralItem.Boots bootsItem && bootsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof SpectralItem.Helmet helmetItem && helmetItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof SpectralItem.Chestplate chestplateItem && chestplateItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof SpectralItem.Leggings leggingsItem && leggingsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof SpectralItem.Boots bootsItem && bootsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof EternalItem.Helmet helmetItem && helmetItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof EternalItem.Chestplate chestplateItem && chestplateItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof EternalItem.Leggings leggingsItem && leggingsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof EternalItem.Boots bootsItem && bootsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			// For SpacetimeItem, only the helmet, leggings and boots types are tested.
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof SpacetimeItem.Helmet helmetItem && helmetItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof SpacetimeItem.Leggings leggingsItem && leggingsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof SpacetimeItem.Boots bootsItem && bootsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			// The Immortal pieces are checked last. Order does not affect the result, since every
			// match sets the same value.
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof ImmortalItem.Helmet helmetItem && helmetItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof ImmortalItem.Chestplate chestplateItem && chestplateItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof ImmortalItem.Leggings leggingsItem && leggingsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
			if (entity.getItemBySlot(equipmentSlot).getItem() instanceof ImmortalItem.Boots bootsItem && bootsItem
					.makesPiglinsNeutral(entity.getItemBySlot(equipmentSlot), entity)) {
				cir.setReturnValue(true);
			}
		}
	}
}
