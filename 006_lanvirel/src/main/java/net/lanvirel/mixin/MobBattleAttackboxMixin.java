/*
 * Makes the external mod's tryGetEntity resolve an attackbox part to the living mob that owns it.
 * @Pseudo with require = 0 lets the mixin load without failing when that target class or method is
 * absent.
 */
package net.lanvirel.mixin;

import net.lanvirel.entity.AttackboxDimensions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "io.github.flemmli97.mobbattle.forge.platform.CrossPlatformStuffImpl", remap = false)
public abstract class MobBattleAttackboxMixin {
    @Inject(method = "tryGetEntity(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/entity/LivingEntity;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void resolveAttackboxOwner(Entity entity, CallbackInfoReturnable<LivingEntity> callback) {
        if (entity instanceof AttackboxDimensions.Part part) {
            LivingEntity parent = part.attackboxParent();
            // A null parent, or one for which m_6084_ is false, falls through to the original
            // method's own result.
            if (parent != null && parent.m_6084_()) {
                callback.setReturnValue(parent);
            }
        }
    }
}
