package net.lanvirel.mixin;

import net.lanvirel.entity.AttackboxDimensions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Records an attackbox part's parent, instead of the part, as the last hurt mob.
 */
@Mixin(LivingEntity.class)
public abstract class AttackboxLastHitMixin {
	/**
	 * A part records its parent even when that parent is null; the enchantment mixin does not
	 * apply this fallback.
	 */
	@ModifyVariable(method = "setLastHurtMob", at = @At("HEAD"), argsOnly = true)
	private Entity geckoRendererRecordAttackboxParent(Entity target) {
		return target instanceof net.lanvirel.entity.AttackboxDimensions.Part part ? part.attackboxParent() : target;
	}
}
