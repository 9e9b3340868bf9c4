/*
 * Silences the owner's death message for tamed animals of the listed entity types by redirecting
 * the sendSystemMessage call in die. Other types still message their owner as before.
 */
package net.lanvirel.mixin;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(TamableAnimal.class)
public abstract class GeckoPetDeathMessagesMixin {
	@Unique
	private static final Set<String> extraTriggersMutedPets = Set.of(
			"lanvirel:hornet_projectile",
			"lanvirel:nemesis_projectile",
			"lanvirel:scarab_summon",
			"lanvirel:swarm_summon"
	);

	@Redirect(
			method = "die",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;sendSystemMessage(Lnet/minecraft/network/chat/Component;)V")
	)
	private void extraTriggersSendOwnerDeathMessage(ServerPlayer owner, Component message) {
		// The dying animal's namespaced registry key decides whether the message is dropped.
		EntityType<?> type = ((TamableAnimal) (Object) this).getType();
		if (!extraTriggersMutedPets.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString()))
			owner.sendSystemMessage(message);
	}
}
