/*
 * Stops a living entity from being slowed by cobweb when any of its head, chest, legs or feet
 * slots holds one of three listed items. It does this by cancelling the stuck-in-block call before
 * it runs. Other blocks, non-living entities and wearers without such an item go through the
 * normal path.
 */
package net.lanvirel.mixin;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
abstract class ExtraCobwebArmorMixin {
	/**
	 * Matched against the full registry key string, namespace included, so ids must match exactly.
	 */
	@Unique
	private static final java.util.Set<String> extraTriggersCobwebArmor = java.util.Set.of("lanvirel:chitin_armour_tier_3_leggings", "lanvirel:chitin_armour_tier_2_leggings", "lanvirel:immortal_leggings");
	@Unique
	private static final EquipmentSlot[] extraTriggersArmorSlots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

	@Inject(method = "makeStuckInBlock", at = @At("HEAD"), cancellable = true)
	private void extraTriggersIgnoreCobweb(BlockState blockState, Vec3 speedMultiplier, CallbackInfo callbackInfo) {
		// The cast through Object is needed because the mixin class does not extend LivingEntity
		// when compiled.
		if (!blockState.is(Blocks.COBWEB) || !((Object) this instanceof LivingEntity wearer)) return;
		for (EquipmentSlot slot : extraTriggersArmorSlots) {
			ItemStack armor = wearer.getItemBySlot(slot);
			// One matching slot is enough; the method returns as soon as it cancels.
			if (!armor.isEmpty() && extraTriggersCobwebArmor.contains(BuiltInRegistries.ITEM.getKey(armor.getItem()).toString())) {
				callbackInfo.cancel();
				return;
			}
		}
	}
}
