/*
 * Draws a second, glowing pass of a summoned tormentor's GeckoLib model, tinted by the entity's
 * glow colour and using a glow texture the entity supplies at render time. It does nothing during
 * a shader shadow pass or when the entity has no glow texture. Otherwise it hands geckoGlowPass a
 * callback that re-renders the baked model with a glow render type and the tint.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.TormentorSummonRenderer;
import net.lanvirel.entity.TormentorSummonEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TormentorSummonLayer extends GeoRenderLayer<TormentorSummonEntity> {
    public TormentorSummonLayer(GeoRenderer<TormentorSummonEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(PoseStack poseStack, TormentorSummonEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        if (ShaderShadowSupport.isRenderingShadowPass()) return;
        ResourceLocation dynamicGlow = animatable.getDynamicGlowResource();
        if (dynamicGlow == null) return;
        ((TormentorSummonRenderer) getRenderer()).geckoGlowPass(dynamicGlow, () -> {
            int tint = TormentorSummonRenderer.glowArgb(animatable);
            // Alpha is the top byte of the ARGB tint. For 0x80FF0000, alpha 128 is below 255, so
            // the first render type is used, and the colour below becomes red 1.0, green 0, blue 0
            // and alpha about 0.50.
            RenderType glowRenderType = ((tint >>> 24) < 255)
                    ? RenderType.m_110473_(dynamicGlow)
                    : RenderType.m_110464_(dynamicGlow);
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
                    bufferSource.m_6299_(glowRenderType), partialTick, 15728880, OverlayTexture.f_118083_,
                    ((tint >>> 16) & 0xff) / 255f, ((tint >>> 8) & 0xff) / 255f, (tint & 0xff) / 255f, (tint >>> 24) / 255f);
        });
    }
}
