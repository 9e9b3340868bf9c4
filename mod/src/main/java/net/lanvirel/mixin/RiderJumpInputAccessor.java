/*
 * Casting a LivingEntity to this interface reads its jump input. It is read-only, with no setter.
 */
package net.lanvirel.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link LivingEntity}'s {@code jumping} flag. */
@Mixin(LivingEntity.class)
public interface RiderJumpInputAccessor {
	@Accessor("jumping")
	boolean geckoRendererJumpHeld();
}
