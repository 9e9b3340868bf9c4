/*
 * Passes the render-type-to-buffer map through ExtraItemGlint.registerBuffers before the
 * RenderBuffers constructor builds its buffer source from it.
 */
package net.lanvirel.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.SequencedMap;

import net.lanvirel.extras.client.ExtraItemGlint;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Lets ExtraItemGlint add its render types to the fixed buffer map built in the
 * RenderBuffers constructor.
 */
@Mixin(RenderBuffers.class)
public abstract class ExtraItemGlintBuffersMixin {
	/**
	 * Ordinal 0 picks only the first immediateWithBuffers call in the constructor, and index 0 is
	 * its map argument.
	 */
	@ModifyArg(method = "<init>", at = @At(value = "INVOKE", ordinal = 0,
			target = "Lnet/minecraft/client/renderer/MultiBufferSource;immediateWithBuffers(Ljava/util/SequencedMap;Lcom/mojang/blaze3d/vertex/ByteBufferBuilder;)Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;"),
			index = 0)
	private SequencedMap<RenderType, ByteBufferBuilder> extraTriggersGlintBuffers(
			SequencedMap<RenderType, ByteBufferBuilder> builders) {
		// The map is changed in place, before immediateWithBuffers receives it.
		ExtraItemGlint.registerBuffers(builders);
		// Returning the same map object hands the added entries to the buffer source.
		return builders;
	}
}
