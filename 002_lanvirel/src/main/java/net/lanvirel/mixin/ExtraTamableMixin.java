/*
 * Lets TAME handlers block taming on the server by cancelling tame before it runs, with the taming
 * player as the source entity.
 */
package net.lanvirel.mixin;

import net.lanvirel.extras.ExtraFabricEvents;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TamableAnimal.class)
public abstract class ExtraTamableMixin {

	@Inject(method = "tame", at = @At("HEAD"), cancellable = true)
	private void extraTriggersTame(Player tamer, CallbackInfo callback) {
		TamableAnimal animal = (TamableAnimal) (Object) this;
		// Client calls never fire, and with no TAME handlers registered no context is built.
		if (animal.level().isClientSide() || ExtraFabricEvents.TAME.isEmpty())
			return;
		ExtraFabricEvents.Context context = new ExtraFabricEvents.Context(animal);
		context.sourceentity = tamer;
		if (!ExtraFabricEvents.fire(ExtraFabricEvents.TAME, context))
			callback.cancel();
	}
}
