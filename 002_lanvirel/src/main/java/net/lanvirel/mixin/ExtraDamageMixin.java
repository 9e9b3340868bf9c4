/*
 * Routes the damage taken by living entities and players through ExtraFabricEvents. Just before
 * actuallyHurt calls setHealth, the amount about to be lost is rewritten. Right after the call,
 * the adjusted value is reported. The two handlers pass that value through a MixinExtras shared
 * local.
 */
package net.lanvirel.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;

import net.lanvirel.extras.ExtraFabricEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({LivingEntity.class, Player.class})
public abstract class ExtraDamageMixin {

	@ModifyArg(method = "actuallyHurt", at = @At(value = "INVOKE", target = "setHealth(F)V"), index = 0)
	private float extraTriggersDamage(float newHealth, @Local(argsOnly = true) DamageSource source, @Share("extraFinalDamage") LocalFloatRef finalDamage) {
		LivingEntity self = (LivingEntity) (Object) this;
		// Damage is recovered from the health change. With 20 health and setHealth(14), amount is
		// 6; if modifyDamage returns 4, setHealth receives 16.
		float amount = self.getHealth() - newHealth;
		float modified = ExtraFabricEvents.modifyDamage(self, source, amount);
		finalDamage.set(modified);
		return self.getHealth() - modified;
	}

	@Inject(method = "actuallyHurt", at = @At(value = "INVOKE", target = "setHealth(F)V", shift = At.Shift.AFTER))
	private void extraTriggersDamageReported(CallbackInfo callback, @Local(argsOnly = true) DamageSource source, @Share("extraFinalDamage") LocalFloatRef finalDamage) {
		// Reports the modified amount, read after health has already changed.
		ExtraFabricEvents.reportDamage((LivingEntity) (Object) this, source, finalDamage.get());
	}
}
