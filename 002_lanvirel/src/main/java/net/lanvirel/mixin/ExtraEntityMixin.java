/*
 * Adds persistent extra data and event hooks to every entity. A unique CompoundTag is read before
 * the vanilla load and written after saveWithoutId. On the server, mounting, dismounting, removal
 * and teleports go through ExtraFabricEvents. Handlers there can veto by cancelling or by forcing
 * a false or null return. Two flags carry state between injections: one lets a dismount already
 * approved inside startRiding skip a second check, and the other makes LEAVE fire once per
 * removal.
 */
package net.lanvirel.mixin;

import net.lanvirel.extras.ExtraFabricData;
import net.lanvirel.extras.ExtraFabricEvents;
import net.lanvirel.extras.ExtraPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ExtraEntityMixin implements ExtraPersistentData {

	@Unique
	private CompoundTag extraTriggersPersistentData = new CompoundTag();
	@Unique
	private boolean extraTriggersDismountApproved;
	@Unique
	private boolean extraTriggersRemovalReported;

	@Override
	public CompoundTag extraTriggersData_lanvirel() {
		return extraTriggersPersistentData;
	}

	@Override
	public void extraTriggersData_lanvirel(CompoundTag data) {
		extraTriggersPersistentData = data;
	}

	@Inject(method = "load", at = @At("HEAD"))
	private void extraTriggersReadData(ValueInput input, CallbackInfo callback) {
		extraTriggersPersistentData = ExtraFabricData.read(input);
	}

	@Inject(method = "saveWithoutId", at = @At("TAIL"))
	private void extraTriggersWriteData(ValueOutput output, CallbackInfo callback) {
		ExtraFabricData.write(output, extraTriggersPersistentData);
	}

	@Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;ZZ)Z", at = @At("HEAD"), cancellable = true)
	private void extraTriggersMount(Entity vehicle, boolean force, boolean sendEvents, CallbackInfoReturnable<Boolean> callback) {
		Entity self = (Entity) (Object) this;
		// Client calls and re-mounting the current vehicle fire no events.
		if (self.level().isClientSide() || self.getVehicle() == vehicle)
			return;
		ExtraFabricEvents.Context context = new ExtraFabricEvents.Context(self);
		context.sourceentity = vehicle;
		// MOUNT is asked first, with the new vehicle as source. If it passes and the entity
		// already rides something, DISMOUNT is asked with the old vehicle. A denial of either
		// makes startRiding return false.
		if (!ExtraFabricEvents.fire(ExtraFabricEvents.MOUNT, context)) {
			callback.setReturnValue(false);
		} else if (self.getVehicle() != null) {
			context.sourceentity = self.getVehicle();
			if (!ExtraFabricEvents.fire(ExtraFabricEvents.DISMOUNT, context))
				callback.setReturnValue(false);
			else
				extraTriggersDismountApproved = true;
		}
	}

	@Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;ZZ)Z", at = @At("RETURN"))
	private void extraTriggersMountEnd(Entity vehicle, boolean force, boolean sendEvents, CallbackInfoReturnable<Boolean> callback) {
		// Clearing on return keeps the approval from reaching any later, unrelated removeVehicle
		// call.
		extraTriggersDismountApproved = false;
	}

	@Inject(method = "removeVehicle()V", at = @At("HEAD"), cancellable = true)
	private void extraTriggersDismount(CallbackInfo callback) {
		Entity self = (Entity) (Object) this;
		if (self.level().isClientSide() || self.getVehicle() == null || extraTriggersDismountApproved)
			return;
		ExtraFabricEvents.Context context = new ExtraFabricEvents.Context(self);
		context.sourceentity = self.getVehicle();
		if (!ExtraFabricEvents.fire(ExtraFabricEvents.DISMOUNT, context))
			callback.cancel();
	}

	@Inject(method = "setRemoved(Lnet/minecraft/world/entity/Entity$RemovalReason;)V", at = @At("TAIL"))
	private void extraTriggersLeave(Entity.RemovalReason reason, CallbackInfo callback) {
		Entity self = (Entity) (Object) this;
		if (!self.level().isClientSide() && !extraTriggersRemovalReported) {
			extraTriggersRemovalReported = true;
			ExtraFabricEvents.Context context = new ExtraFabricEvents.Context(self);
			// The removal reason is passed as its enum constant name.
			context.removalreason = reason.name();
			ExtraFabricEvents.fire(ExtraFabricEvents.LEAVE, context);
		}
	}

	@Inject(method = "unsetRemoved()V", at = @At("TAIL"))
	private void extraTriggersRemovalReset(CallbackInfo callback) {
		extraTriggersRemovalReported = false;
	}

	@Inject(method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/world/entity/Entity;", at = @At("HEAD"), cancellable = true)
	private void extraTriggersTeleport(TeleportTransition transition, CallbackInfoReturnable<Entity> callback) {
		Entity self = (Entity) (Object) this;
		// Only same-level teleports are checked. The transition's relative flags are resolved into
		// absolute coordinates, and a veto makes teleport return null before the entity moves.
		if (transition.newLevel() != self.level())
			return;
		PositionMoveRotation target = PositionMoveRotation.calculateAbsolute(PositionMoveRotation.of(self), PositionMoveRotation.of(transition), transition.relatives());
		if (!ExtraFabricEvents.allowTeleport(self, target.position().x, target.position().y, target.position().z, "OTHER"))
			callback.setReturnValue(null);
	}

	@Inject(method = "teleportTo(DDD)V", at = @At("HEAD"), cancellable = true)
	private void extraTriggersTeleportCoordinates(double x, double y, double z, CallbackInfo callback) {
		Entity self = (Entity) (Object) this;
		// These coordinates are already absolute; both teleport hooks report the cause as OTHER.
		if (!ExtraFabricEvents.allowTeleport(self, x, y, z, "OTHER"))
			callback.cancel();
	}
}
