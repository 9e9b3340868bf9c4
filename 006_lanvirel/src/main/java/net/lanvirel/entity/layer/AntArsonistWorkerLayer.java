/*
 * Renders the worker's baked model again with a glow texture supplied by the entity, omitted
 * during shadow passes and when no texture is supplied. The callback doing the draw is given to
 * the renderer's geckoGlowPass with the texture.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.AntArsonistWorkerRenderer;
import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class AntArsonistWorkerLayer extends GeoRenderLayer<AntArsonistWorkerEntity> {
    public AntArsonistWorkerLayer(GeoRenderer<AntArsonistWorkerEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(PoseStack poseStack, AntArsonistWorkerEntity animatable, BakedGeoModel bakedModel,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
            int packedLight, int packedOverlay) {
        // Exits before fetching the texture when a shadow pass is running.
        if (ShaderShadowSupport.isRenderingShadowPass()) return;
        ResourceLocation glow = animatable.getDynamicGlowResource();
        // A null texture skips the pass. Otherwise the cast below needs an
        // AntArsonistWorkerRenderer, or it throws ClassCastException.
        if (glow == null) return;
        ((AntArsonistWorkerRenderer) getRenderer()).geckoGlowPass(glow, () -> {
            RenderType glowType = RenderType.m_110464_(glow);
            // Uses glowType's buffer, packed light 15728880, OverlayTexture.f_118083_ and color
            // factors of 1 in place of the incoming renderType, buffer and packedLight.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowType, bufferSource.m_6299_(glowType),
                    partialTick, 15728880, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        });
    }
}
