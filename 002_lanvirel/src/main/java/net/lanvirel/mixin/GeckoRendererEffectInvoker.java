/*
 * Exposes GameRenderer's setPostEffect through a Mixin invoker, so callers can apply a
 * post-processing effect by identifier.
 */
package net.lanvirel.mixin;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GeckoRendererEffectInvoker {
	@Invoker("setPostEffect")
	void geckoRendererSetEffect(Identifier effect);
}
