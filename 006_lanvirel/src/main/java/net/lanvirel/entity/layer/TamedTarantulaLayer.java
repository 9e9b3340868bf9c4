/*
 * Draws a glow over a TamedTarantulaEntity, using whatever texture the entity reports on that
 * frame. Unlike the fixed-texture layers, the glow can change or vanish at runtime. The layer
 * skips shader shadow passes and entities without a glow texture. It then gives that texture and a
 * draw callback to the owning renderer's geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.TamedTarantulaRenderer;
import net.lanvirel.entity.TamedTarantulaEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TamedTarantulaLayer extends GeoRenderLayer<TamedTarantulaEntity> {
   /**
    * getRenderer returns this renderer, which render casts to TamedTarantulaRenderer.
    */
   public TamedTarantulaLayer(GeoRenderer<TamedTarantulaEntity> entityRenderer) {
      super(entityRenderer);
   }

   /**
    * The texture is read from the entity on each call, so a change on the entity shows up on the
    * next frame with no state kept in the layer.
    */
   public void render(PoseStack poseStack, TamedTarantulaEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
      if (!ShaderShadowSupport.isRenderingShadowPass()) {
         ResourceLocation dynamicGlow = animatable.getDynamicGlowResource();
         // A null texture means this tarantula has no glow, so the method returns before
         // geckoGlowPass or the cast run.
         if (dynamicGlow == null) {
            return;
         }

         ((TamedTarantulaRenderer)this.getRenderer()).geckoGlowPass(dynamicGlow, () -> {
            // dynamicGlow is effectively final, so the callback can capture it. The render type is
            // built from that texture, and colour 1.0 on all channels keeps it untinted and
            // opaque.
            RenderType glowRenderType = RenderType.m_110464_(dynamicGlow);
            // 15728880 is full-bright light, so the glow ignores world lighting
            this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
         });
      }

   }
}
