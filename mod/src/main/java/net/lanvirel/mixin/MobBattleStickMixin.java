/*
 * When the external mob stick left-clicks an attack-box part entity, the target is swapped for the
 * part's living parent.
 */
package net.lanvirel.mixin;

import net.lanvirel.entity.AttackboxDimensions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "io.github.flemmli97.mobbattle.common.items.MobStick", remap = false)
public abstract class MobBattleStickMixin {
	@ModifyVariable(
			method = "onLeftClickEntity",
			at = @At("HEAD"),
			argsOnly = true,
			ordinal = 0,
			remap = false,
			require = 0
	)
	private Entity resolveAttackboxOwner(Entity target) {
		if (target instanceof AttackboxDimensions.Part part) {
			LivingEntity parent = part.attackboxParent();
			// A missing or dead parent leaves the part itself as the target.
			if (parent != null && parent.isAlive())
				return parent;
		}
		return target;
	}
}
