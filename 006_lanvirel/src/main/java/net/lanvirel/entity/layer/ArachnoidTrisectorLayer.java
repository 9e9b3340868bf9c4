/*
 * Redraws the trisector's baked model with a glow texture that the entity supplies per render,
 * skipped in shadow passes or when the texture is null. The draw runs in a callback given to the
 * renderer's geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ArachnoidTrisectorRenderer;
import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class ArachnoidTrisectorLayer extends GeoRenderLayer<ArachnoidTrisectorEntity> {
    public ArachnoidTrisectorLayer(GeoRenderer<ArachnoidTrisectorEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(PoseStack poseStack, ArachnoidTrisectorEntity animatable, BakedGeoModel bakedModel,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
            int packedLight, int packedOverlay) {
        // Exits before the texture lookup during a shadow pass.
        if (ShaderShadowSupport.isRenderingShadowPass()) return;
        ResourceLocation glow = animatable.getDynamicGlowResource();
        // A null texture skips the pass. Otherwise the cast below needs an
        // ArachnoidTrisectorRenderer, or it throws ClassCastException.
        if (glow == null) return;
        ((ArachnoidTrisectorRenderer) getRenderer()).geckoGlowPass(glow, () -> {
            // Builds the type with RenderType.m_110488_, unlike the m_110464_ factory used by the
            // other layers here.
            RenderType glowType = RenderType.m_110488_(glow);
            // Draws with packed light 15728880, OverlayTexture.f_118083_ and color factors of 1,
            // ignoring the incoming renderType, buffer and packedLight.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowType, bufferSource.m_6299_(glowType),
                    partialTick, 15728880, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        });
    }
}
