/*
 * Gives every block entity an extra CompoundTag that is saved with it. The tag lives in a unique
 * field exposed through ExtraPersistentData. Both load paths replace it from the input before
 * vanilla loading, and ExtraFabricData writes it after both save paths finish.
 */
package net.lanvirel.mixin;

import net.lanvirel.extras.ExtraFabricData;
import net.lanvirel.extras.ExtraPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
public abstract class ExtraBlockEntityDataMixin implements ExtraPersistentData {

	@Unique
	private CompoundTag extraTriggersPersistentData = new CompoundTag();

	@Override
	public CompoundTag extraTriggersData_lanvirel() {
		return extraTriggersPersistentData;
	}

	@Override
	public void extraTriggersData_lanvirel(CompoundTag data) {
		extraTriggersPersistentData = data;
	}

	@Inject(method = {"loadWithComponents", "loadCustomOnly"}, at = @At("HEAD"))
	private void extraTriggersReadData(ValueInput input, CallbackInfo callback) {
		// Runs at HEAD and replaces the tag wholesale rather than merging, so anything set before
		// a load is discarded.
		extraTriggersPersistentData = ExtraFabricData.read(input);
	}

	@Inject(method = {"saveWithoutMetadata(Lnet/minecraft/world/level/storage/ValueOutput;)V", "saveCustomOnly(Lnet/minecraft/world/level/storage/ValueOutput;)V"},
			at = @At("TAIL"))
	private void extraTriggersWriteData(ValueOutput output, CallbackInfo callback) {
		ExtraFabricData.write(output, extraTriggersPersistentData);
	}
}
