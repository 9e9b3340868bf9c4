package net.lanvirel.mixin;

import net.lanvirel.entity.AttackboxDimensions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(Player.class)
public abstract class AttackboxLegacyAttackMixin {
	/**
	 * Replaces the target that attack reads for its damage bonus, so a part with a
	 * parent uses the parent's bonus.
	 */
	@ModifyArg(method = "attack", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/entity/player/Player;getEnchantedDamage(Lnet/minecraft/world/entity/Entity;FLnet/minecraft/world/damagesource/DamageSource;)F"), index = 0)
	private Entity geckoRendererUseParentMobType(Entity target) {
		return target instanceof AttackboxDimensions.Part part && part.attackboxParent() != null
				? part.attackboxParent()
				: target;
	}

}
