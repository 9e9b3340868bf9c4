package net.lanvirel.mixin;

import net.lanvirel.entity.AttackboxDimensions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Player.class)
public abstract class AttackboxLegacyAttackMixin {
	/**
	 * Replaces the UNDEFINED mob type that attack reads for its damage bonus, so a part with a
	 * parent uses the parent's mob type.
	 */
	@Redirect(method = "attack", at = @At(value = "FIELD",
			target = "Lnet/minecraft/world/entity/MobType;UNDEFINED:Lnet/minecraft/world/entity/MobType;"))
	private MobType geckoRendererUseParentMobType(Entity target) {
		return target instanceof AttackboxDimensions.Part part && part.attackboxParent() != null
				? part.attackboxParent().getMobType()
				: MobType.UNDEFINED;
	}

}
