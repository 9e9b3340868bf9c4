/*
 * Supplies three render types built on the vanilla eyes pipeline's shaders, samplers, uniforms and
 * vertex format, each with culling off and the translucent entity depth state. fullBright and
 * translucentGlow share one translucent-blended pipeline, and translucentGlow also sorts on
 * upload. cutoutGlow uses an unblended pipeline with an alpha cutout define and view-offset Z
 * layering. Each getter memoizes one render type per texture identifier.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Optional;
import java.util.function.Function;

import net.lanvirel.mixin.GuiItemGlintTypeAccessor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class GuiItemLighting {
  private static final RenderPipeline EYES = RenderPipelines.EYES;

  /**
   * The snippet copies shaders, defines, samplers, uniforms and vertex format from EYES and leaves
   * its other slots empty. Blending, depth state and culling come from the builder calls that
   * follow.
   */
  private static final RenderPipeline PIPELINE = RenderPipeline.builder(new RenderPipeline.Snippet(Optional.of(EYES.getVertexShader()), Optional.of(EYES.getFragmentShader()), Optional.of(EYES.getShaderDefines()), Optional.of(EYES.getSamplers()), Optional.of(EYES.getUniforms()), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(EYES.getVertexFormat()), Optional.of(EYES.getVertexFormatMode()))).withLocation(Identifier.fromNamespaceAndPath("lanvirel", "pipeline/gecko_gui_unlit")).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withDepthStencilState(RenderPipelines.ENTITY_TRANSLUCENT.getDepthStencilState()).withCull(false).build();

  /**
   * Util.memoize keeps one render type per texture for the life of the class, so repeated calls
   * return the same instance.
   */
  private static final Function<Identifier, RenderType> UNLIT = Util.memoize(texture -> GuiItemGlintTypeAccessor.geckoCreate("geckorenderer_gui_unlit", RenderSetup.builder(PIPELINE).withTexture("Sampler0", texture).createRenderSetup()));

  /**
   * Passes ALPHA_CUTOUT 0.1 as a shader define. With ColorTargetState.DEFAULT there is no blend
   * function, so fragments that survive the cutout overwrite the target.
   */
  private static final RenderPipeline CUTOUT = RenderPipeline.builder(new RenderPipeline.Snippet(Optional.of(EYES.getVertexShader()), Optional.of(EYES.getFragmentShader()), Optional.of(EYES.getShaderDefines()), Optional.of(EYES.getSamplers()), Optional.of(EYES.getUniforms()), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(EYES.getVertexFormat()), Optional.of(EYES.getVertexFormatMode()))).withLocation(Identifier.fromNamespaceAndPath("lanvirel", "pipeline/gecko_item_glow_cutout")).withShaderDefine("ALPHA_CUTOUT", 0.1F).withColorTargetState(ColorTargetState.DEFAULT).withDepthStencilState(RenderPipelines.ENTITY_TRANSLUCENT.getDepthStencilState()).withCull(false).build();

  /**
   * The only one of the three types with view-offset Z layering.
   */
  private static final Function<Identifier, RenderType> CUTOUT_GLOW = Util.memoize(texture -> GuiItemGlintTypeAccessor.geckoCreate("geckorenderer_item_glow_cutout", RenderSetup.builder(CUTOUT).withTexture("Sampler0", texture).setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING).createRenderSetup()));

  /**
   * Same pipeline as UNLIT, registered under its own name, with sortOnUpload added.
   */
  private static final Function<Identifier, RenderType> TRANSLUCENT_GLOW = Util.memoize(texture -> GuiItemGlintTypeAccessor.geckoCreate("geckorenderer_item_glow_translucent", RenderSetup.builder(PIPELINE).withTexture("Sampler0", texture).sortOnUpload().createRenderSetup()));

  /**
   * One cached cutout render type per texture.
   */
  public static RenderType cutoutGlow(Identifier texture) {
    return CUTOUT_GLOW.apply(texture);
  }
	
  public static RenderType translucentGlow(Identifier texture) {
		return TRANSLUCENT_GLOW.apply(texture);
	}

  private GuiItemLighting() {
  }

  /**
   * One cached render type per texture on the translucent pipeline, without upload sorting.
   */
  public static RenderType fullBright(Identifier texture) {
    return UNLIT.apply(texture);
  }
}
