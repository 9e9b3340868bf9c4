/*
 * Adds per-entity horizontal and vertical movement locks that each expire at a game-time tick.
 * extraTriggersSetMovementLock sets either or both end times. At the head of move, the call is
 * cancelled with velocity zeroed while both locks are active. Otherwise the move vector and stored
 * velocity are passed through ExtraProceduresSupport.filterMobMovement for whichever axes are
 * still locked, and expired locks are reset. While the vertical lock holds, collide sees a step
 * height of zero.
 */
package net.lanvirel.mixin;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ExtraMobMovementLockMixin implements ExtraProceduresSupport.MobMovementLock {
    /**
     * Long.MIN_VALUE marks an axis as unlocked; both end times are exclusive tick bounds.
     */
    @Unique
    private long extraTriggersHorizontalLockUntil = Long.MIN_VALUE;

    @Unique
    private long extraTriggersVerticalLockUntil = Long.MIN_VALUE;

    @Override
    public void extraTriggersSetMovementLock(long endTime, boolean horizontal, boolean vertical) {
        // A false flag leaves that axis's earlier end time untouched.
        if (horizontal)
            this.extraTriggersHorizontalLockUntil = endTime;
        if (vertical)
            this.extraTriggersVerticalLockUntil = endTime;
    }

    // Only server levels have a game time; elsewhere no lock is ever active.
    @Unique
    private long extraTriggersMovementTime(Entity entity) {
        return entity.m_9236_() instanceof ServerLevel level ? level.m_46467_() : Long.MAX_VALUE;
    }

    @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true)
    private void extraTriggersBlockMobMovement(MoverType movementType, Vec3 movement, CallbackInfo callback) {
        // Full cancellation needs both axes set; a single-axis lock is handled by the filter
        // instead.
        if (this.extraTriggersHorizontalLockUntil == Long.MIN_VALUE || this.extraTriggersVerticalLockUntil == Long.MIN_VALUE) {
            return;
        }
        Entity entity = (Entity) (Object) this;
        long time = this.extraTriggersMovementTime(entity);
        // Example: with both locks until tick 100, tick 99 cancels the move, while at tick 100 the
        // call proceeds.
        if (time < this.extraTriggersHorizontalLockUntil && time < this.extraTriggersVerticalLockUntil) {
            entity.m_20256_(Vec3.f_82478_);
            callback.cancel();
        }
    }

    @ModifyVariable(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Vec3 extraTriggersFilterMobMovement(Vec3 movement) {
        if (this.extraTriggersHorizontalLockUntil == Long.MIN_VALUE && this.extraTriggersVerticalLockUntil == Long.MIN_VALUE) {
            return movement;
        }
        Entity entity = (Entity) (Object) this;
        long time = this.extraTriggersMovementTime(entity);
        boolean horizontal = time < this.extraTriggersHorizontalLockUntil;
        boolean vertical = time < this.extraTriggersVerticalLockUntil;
        // Any expired check resets the lock. On a non-server level the time is Long.MAX_VALUE, so
        // a lock is dropped at its first move there.
        if (!horizontal)
            this.extraTriggersHorizontalLockUntil = Long.MIN_VALUE;
        if (!vertical)
            this.extraTriggersVerticalLockUntil = Long.MIN_VALUE;
        if (horizontal || vertical) {
            // Stored velocity is filtered on the same axes as the move vector so the two agree.
            entity.m_20256_(ExtraProceduresSupport.filterMobMovement(entity.m_20184_(), horizontal, vertical));
        }
        return ExtraProceduresSupport.filterMobMovement(movement, horizontal, vertical);
    }

    @Redirect(method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getStepHeight()F"))
    private float extraTriggersLockStepUp(Entity entity) {
        if (this.extraTriggersVerticalLockUntil != Long.MIN_VALUE
                && this.extraTriggersMovementTime(entity) < this.extraTriggersVerticalLockUntil) {
            // Returning zero step height keeps a vertically locked entity from stepping up onto
            // blocks during collision.
            return 0.0F;
        }
        return entity.getStepHeight();
    }
}
