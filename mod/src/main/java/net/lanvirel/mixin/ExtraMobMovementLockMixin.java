/*
 * Lets other code lock an entity's horizontal or vertical movement until a given game tick,
 * through the MobMovementLock interface. When both axes are locked, the move is cancelled and
 * velocity zeroed. Otherwise the move vector and stored velocity are filtered for the locked axes,
 * and step-up height is zero while vertical is locked. Long.MIN_VALUE marks an axis as unlocked,
 * and the filter resets expired axes to it.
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
	@Unique
	private long extraTriggersHorizontalLockUntil = Long.MIN_VALUE;
	@Unique
	private long extraTriggersVerticalLockUntil = Long.MIN_VALUE;

	/**
	 * until is an absolute game tick, and an axis stays locked while now < until. For example,
	 * until = now + 20 locks it for 20 ticks. Unselected axes keep their old deadline.
	 */
	@Override
	public void extraTriggersSetMovementLock(long until, boolean horizontal, boolean vertical) {
		if (horizontal)
			this.extraTriggersHorizontalLockUntil = until;
		if (vertical)
			this.extraTriggersVerticalLockUntil = until;
	}
	@Unique
	private long extraTriggersMovementTime(Entity entity) {
		// Client levels get Long.MAX_VALUE, so now < until never holds there and locks act only
		// server-side.
		return entity.level() instanceof ServerLevel level ? level.getGameTime() : Long.MAX_VALUE;
	}

	@Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true)
	private void extraTriggersBlockMobMovement(MoverType type, Vec3 movement, CallbackInfo callback) {
		// Full cancellation needs both axes set; a single axis is left to the filter.
		if (this.extraTriggersHorizontalLockUntil == Long.MIN_VALUE || this.extraTriggersVerticalLockUntil == Long.MIN_VALUE)
			return;
		Entity entity = (Entity) (Object) this;
		long now = this.extraTriggersMovementTime(entity);
		if (now < this.extraTriggersHorizontalLockUntil && now < this.extraTriggersVerticalLockUntil) {
			entity.setDeltaMovement(Vec3.ZERO);
			callback.cancel();
		}
	}
	@ModifyVariable(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private Vec3 extraTriggersFilterMobMovement(Vec3 movement) {
		// This fast path applies when neither axis has ever been set or both have expired and been
		// reset.
		if (this.extraTriggersHorizontalLockUntil == Long.MIN_VALUE && this.extraTriggersVerticalLockUntil == Long.MIN_VALUE)
			return movement;
		Entity entity = (Entity) (Object) this;
		long now = this.extraTriggersMovementTime(entity);
		boolean horizontal = now < this.extraTriggersHorizontalLockUntil;
		boolean vertical = now < this.extraTriggersVerticalLockUntil;
		// Expired axes are reset here, so later moves take the fast path.
		if (!horizontal)
			this.extraTriggersHorizontalLockUntil = Long.MIN_VALUE;
		if (!vertical)
			this.extraTriggersVerticalLockUntil = Long.MIN_VALUE;
		if (horizontal || vertical)
			entity.setDeltaMovement(ExtraProceduresSupport.filterMobMovement(entity.getDeltaMovement(), horizontal, vertical));
		return ExtraProceduresSupport.filterMobMovement(movement, horizontal, vertical);
	}
	@Redirect(method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;maxUpStep()F"))
	private float extraTriggersLockStepUp(Entity entity) {
		// While the vertical lock holds, zero step height keeps collide from lifting the entity
		// onto a step.
		return this.extraTriggersVerticalLockUntil == Long.MIN_VALUE || this.extraTriggersMovementTime(entity) >= this.extraTriggersVerticalLockUntil ? entity.maxUpStep() : 0.0F;
	}
}
