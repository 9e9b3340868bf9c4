/*
 * Adds a per-entity window during which a zero-velocity lerpMotion update is ignored on the
 * client, so a mount the local player controls keeps the motion it already has.
 * geckoProtectVelocity records the rider id, the start tick and a length in ticks. The injected
 * check reads these fields on every lerpMotion call and clears the duration once the window has
 * passed.
 */
package net.lanvirel.mixin;

import net.lanvirel.entity.VelocityInterferenceProtection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class VelocityInterferenceMixin implements VelocityInterferenceProtection {
    @Unique
    private int geckoVelocityRiderId;

    @Unique
    private int geckoVelocityStartTick;

    @Unique
    private int geckoVelocityDuration;

    @Override
    public void geckoProtectVelocity(int riderId, int startTick, int duration) {
        this.geckoVelocityRiderId = riderId;
        this.geckoVelocityStartTick = startTick;
        this.geckoVelocityDuration = duration;
    }

    @Inject(method = "lerpMotion(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void preserveLocalBoost(Vec3 movement, CallbackInfo callback) {
        // Only an exact zero vector is a candidate for dropping; any nonzero update, or no active
        // window, is applied as usual.
        if (this.geckoVelocityDuration <= 0 || movement.x != 0.0 || movement.y != 0.0 || movement.z != 0.0) {
            return;
        }

        Entity mount = (Entity) (Object) this;
        int elapsed = mount.tickCount - this.geckoVelocityStartTick;

        // Example: start 100 and duration 10 cover ticks 100 to 109. At tick 110, or if tickCount
        // is below the start, the duration is reset to 0, so later calls return at the first
        // check.
        if (elapsed < 0 || elapsed >= this.geckoVelocityDuration) {
            this.geckoVelocityDuration = 0;
            return;
        }

        // The update is kept unless this is the client's authoritative copy, controlled by the
        // recorded player, airborne, not colliding and moving faster than 0.05 blocks per tick,
        // which is the square root of 0.0025.
        if (!mount.level().isClientSide()
                || !mount.isLocalInstanceAuthoritative()
                || !(mount.getControllingPassenger() instanceof Player rider)
                || rider.getId() != this.geckoVelocityRiderId
                || mount.onGround()
                || mount.horizontalCollision
                || mount.verticalCollision
                || mount.getDeltaMovement().lengthSqr() < 0.0025) {
            return;
        }

        callback.cancel();
    }
}
