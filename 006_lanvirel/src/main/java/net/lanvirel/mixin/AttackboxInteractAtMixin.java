/*
 * Intercepts Forge's interact-at hook so that right-clicking an AttackboxDimensions.Part acts on
 * the living entity that owns it. If the part refuses the player, the interaction ends with FAIL.
 * Otherwise the hook is run again against the owner, with the click position moved into the
 * owner's frame, and that result replaces the original one.
 */
package net.lanvirel.mixin;

import net.lanvirel.entity.AttackboxDimensions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class AttackboxInteractAtMixin {
	@Inject(method = "onInteractEntityAt(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;", at = @At("HEAD"), cancellable = true, remap = false)
	private static void geckorenderer$deliverAttackboxEvent(Player player, Entity target, Vec3 vec, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
		if (!(target instanceof AttackboxDimensions.Part part))
			return;
		if (!part.attackboxAllowsInteraction(player)) {
			cir.setReturnValue(InteractionResult.FAIL);
			return;
		}

		LivingEntity owner = part.attackboxParent();
		// A null owner, or one that fails either state check, sets no result, so the hook carries
		// on with the part itself as the target.
		if (owner == null || !owner.m_6084_() || owner.m_213877_())
			return;
		// Shifts the part-relative click by the part-to-owner offset: with the part at x=10 and
		// the owner at x=8, a click at x=0.5 becomes 2.5.
		Vec3 localOffset = vec.m_82520_(
				target.m_20185_() - owner.m_20185_(),
				target.m_20186_() - owner.m_20186_(),
				target.m_20189_() - owner.m_20189_());
		cir.setReturnValue(ForgeHooks.onInteractEntityAt(player, owner, localOffset, hand));
	}
}
