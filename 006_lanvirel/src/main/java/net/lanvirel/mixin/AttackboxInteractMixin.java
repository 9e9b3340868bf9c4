/*
 * Does for Player.interactOn what the interact-at mixin does for Forge's hook: a click on an
 * AttackboxDimensions.Part either fails outright when the part refuses the player, or is handed on
 * to the part's living owner.
 */
package net.lanvirel.mixin;

import net.lanvirel.entity.AttackboxDimensions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class AttackboxInteractMixin {
	@Inject(method = "interactOn", at = @At("HEAD"), cancellable = true)
	private void geckorenderer$deliverAttackboxInteraction(Entity target, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
		if (!(target instanceof AttackboxDimensions.Part part))
			return;
		Player player = (Player) (Object) this;
		if (!part.attackboxAllowsInteraction(player)) {
			cir.setReturnValue(InteractionResult.FAIL);
			return;
		}

		LivingEntity owner = part.attackboxParent();
		// The owner's result is used only when the owner is non-null and passes both checks;
		// otherwise interactOn runs as usual on the part itself.
		if (owner != null && owner.m_6084_() && !owner.m_213877_())
			cir.setReturnValue(player.m_36157_(owner, hand));
	}
}
