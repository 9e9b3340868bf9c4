/*
 * Accessor that lets code read a PostChain's persistent render targets, a map from Identifier to
 * RenderTarget.
 */
package net.lanvirel.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Map;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface GeckoRendererHistoryAccess {
	@Accessor("persistentTargets")
	Map<Identifier, RenderTarget> geckoRendererHistory();
}
