/*
 * Forces the entity render dispatcher to draw a player who is the first passenger of a living
 * RiderBoneMount with a non-blank ultimateRiderBone, skipping the usual frustum test. The
 * injection runs at the head of shouldRender and can only set the result to true, so every other
 * case falls through to normal culling.
 */
package net.lanvirel.mixin;

import net.lanvirel.entity.RiderBoneMount;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class UltimateRiderVisibilityMixin {
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void ultimateRiderVisibility(Entity rider, Frustum frustum, double x, double y, double z, CallbackInfoReturnable<Boolean> result) {
        if (!(rider instanceof Player)) {
            return;
        }

        Entity mount = rider.getVehicle();

        if (!(mount instanceof RiderBoneMount settings)) {
            return;
        }

        // Only the first passenger counts, so other players on the same mount are still culled
        // normally.
        if (!(mount.getFirstPassenger() == rider && mount.isAlive())) {
            return;
        }

        String bone = settings.ultimateRiderBone();

        // A null or blank bone leaves the result untouched.
        if (bone != null && !bone.isBlank()) {
            result.setReturnValue(true);
        }
    }
}
