/*
 * Keeps a ridden mount's motion from being zeroed by incoming updates for a set number of ticks
 * after a rider's boost. geckoProtectVelocity stores the rider id, start tick and duration.
 * lerpMotion then cancels an all-zero update only while the window is open, the world check
 * passes, the passenger is that player and the mount is still moving. A duration of zero or less
 * marks protection as off.
 */
package net.lanvirel.mixin;

import net.lanvirel.entity.VelocityInterferenceProtection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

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
    public void geckoProtectVelocity(int riderId, int startTick, int durationTicks) {
        this.geckoVelocityRiderId = riderId;
        this.geckoVelocityStartTick = startTick;
        this.geckoVelocityDuration = durationTicks;
    }

    // Ignores zero-velocity updates while the local rider's boost is still in effect.
    @Inject(method = "lerpMotion(DDD)V", at = @At("HEAD"), cancellable = true)
    private void preserveLocalBoost(double x, double y, double z, CallbackInfo callback) {
        // Any non-zero component is applied normally and does not end the window.
        if (this.geckoVelocityDuration <= 0 || x != 0.0D || y != 0.0D || z != 0.0D) {
            return;
        }
        Entity mount = (Entity) (Object) this;
        int age = mount.f_19797_ - this.geckoVelocityStartTick;
        // Example: start 200, duration 10 protects ages 0 to 9, i.e. ticks 200 to 209. Tick 210,
        // or a tick counter behind the start, switches protection off.
        if (age < 0 || age >= this.geckoVelocityDuration) {
            this.geckoVelocityDuration = 0;
            return;
        }
        // The update is dropped only when m_20096_, f_19862_ and f_19863_ are all false, and
        // m_82556_ of the current velocity is not below 0.0025. The negated comparison also lets a
        // NaN value through.
        if (mount.m_9236_().m_5776_() && mount.m_6109_()
                && mount.m_146895_() instanceof Player rider && rider.m_19879_() == this.geckoVelocityRiderId
                && !mount.m_20096_() && !mount.f_19862_ && !mount.f_19863_
                && !(mount.m_20184_().m_82556_() < 0.0025D)) {
            callback.cancel();
        }
    }
}
