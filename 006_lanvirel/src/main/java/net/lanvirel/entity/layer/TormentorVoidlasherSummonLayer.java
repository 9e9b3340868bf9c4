/*
 * Adds a glow pass to the voidlasher summon's GeckoLib model using one fixed texture,
 * tormenteddraconicglow.png, instead of a texture taken from the entity. Outside a shader shadow
 * pass it gives the renderer's geckoGlowPass a callback that re-renders the baked model with that
 * texture's render type.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.TormentorVoidlasherSummonRenderer;
import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TormentorVoidlasherSummonLayer extends GeoRenderLayer<TormentorVoidlasherSummonEntity> {
    private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/tormenteddraconicglow.png");

    public TormentorVoidlasherSummonLayer(GeoRenderer<TormentorVoidlasherSummonEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(PoseStack poseStack, TormentorVoidlasherSummonEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // No glow is drawn while shaders render shadows.
        if (ShaderShadowSupport.isRenderingShadowPass()) return;
        ((TormentorVoidlasherSummonRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
            // There is no tint here, so the render type never depends on alpha, and the colour
            // passed below is plain white at full opacity (1, 1, 1, 1).
            RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType,
                    bufferSource.m_6299_(glowRenderType), partialTick, 15728880, OverlayTexture.f_118083_,
                    1f, 1f, 1f, 1f);
        });
    }
}
