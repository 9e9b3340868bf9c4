/*
 * Adds a glowing re-render of a TormentorScorpioidSummonEntity's model on each frame, using a
 * fixed glow texture and full-bright light. The layer does nothing while a shader shadow pass is
 * running. Otherwise it gives the texture and a draw callback to the owning renderer's
 * geckoGlowPass, and that method decides how the callback is run.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.TormentorScorpioidSummonRenderer;
import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TormentorScorpioidSummonLayer extends GeoRenderLayer<TormentorScorpioidSummonEntity> {
   /**
    * One static location shared by every scorpioid summon instance.
    */
   private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/tormentscorpioidglow.png");

   /**
    * The renderer passed in is returned by getRenderer, and render casts it to
    * TormentorScorpioidSummonRenderer.
    */
   public TormentorScorpioidSummonLayer(GeoRenderer<TormentorScorpioidSummonEntity> entityRenderer) {
      super(entityRenderer);
   }

   /**
    * The glow takes a separate buffer from bufferSource, so its render type is independent of the
    * renderType and buffer used for the base model. Light and overlay are fixed rather than taken
    * from packedLight and packedOverlay.
    */
   public void render(PoseStack poseStack, TormentorScorpioidSummonEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
      // Skipping shadow passes keeps the glow out of shader shadows. A renderer that is not a
      // TormentorScorpioidSummonRenderer fails the cast with ClassCastException.
      if (!ShaderShadowSupport.isRenderingShadowPass()) {
         ((TormentorScorpioidSummonRenderer)this.getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            // Rebuilt from the texture each frame. Colour 1.0 on all channels draws the texture as
            // authored at full opacity.
            RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
            // 15728880 is full-bright light, so the glow ignores world lighting
            this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
         });
      }

   }
}
