/*
 * Overlays a glow on a SpiderSinkerEntity by re-rendering its baked model with a fixed glow
 * texture and full-bright light on every frame. The layer does nothing during a shader shadow
 * pass. Otherwise the texture and a draw callback go to the owning renderer's geckoGlowPass, which
 * decides how the callback runs.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderSinkerRenderer;
import net.lanvirel.entity.SpiderSinkerEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderSinkerLayer extends GeoRenderLayer<SpiderSinkerEntity> {
   /**
    * Static, so all instances share it; among these layers only the sinker uses this texture path.
    */
   private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/matriarch_larvae_glow.png");

   /**
    * getRenderer returns this renderer, and render casts it to SpiderSinkerRenderer.
    */
   public SpiderSinkerLayer(GeoRenderer<SpiderSinkerEntity> entityRenderer) {
      super(entityRenderer);
   }

   /**
    * The callback reuses the captured poseStack and bakedModel so the glow lines up with the body.
    * It draws into its own buffer from bufferSource.
    */
   public void render(PoseStack poseStack, SpiderSinkerEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
      // No glow is drawn in a shader shadow pass. If the renderer is not a SpiderSinkerRenderer,
      // the cast throws ClassCastException.
      if (!ShaderShadowSupport.isRenderingShadowPass()) {
         ((SpiderSinkerRenderer)this.getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            // Rebuilt from the texture on each call. Colour 1.0 on all four channels means no tint
            // and full opacity.
            RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
            // 15728880 is full-bright light, so the glow ignores world lighting
            this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
         });
      }

   }
}
