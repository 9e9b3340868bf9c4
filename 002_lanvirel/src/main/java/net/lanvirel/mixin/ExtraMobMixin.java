/*
 * Hooks two mob events into ExtraFabricEvents. A target change can be vetoed before setTarget
 * runs, and the spawn reason is recorded at the start of finalizeSpawn.
 */
package net.lanvirel.mixin;

import net.lanvirel.extras.ExtraFabricEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class ExtraMobMixin {

	@Inject(method = "setTarget(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("HEAD"), cancellable = true)
	private void extraTriggersSetTarget(LivingEntity target, CallbackInfo callback) {
		// A veto keeps the previous target. A null target, as when a mob clears its target, is
		// still passed to allowTarget.
		if (!ExtraFabricEvents.allowTarget((Mob) (Object) this, target)) {
			callback.cancel();
		}
	}

	@Inject(method = "finalizeSpawn", at = @At("HEAD"))
	private void extraTriggersFinalizeReason(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data, CallbackInfoReturnable<SpawnGroupData> callback) {
		// Recorded at HEAD, so it is stored before the rest of finalizeSpawn runs.
		ExtraFabricEvents.rememberSpawn((Mob) (Object) this, reason);
	}
}
