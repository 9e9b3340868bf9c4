/*
 * Renders an extra pass of a SpiderLarvaeEntity's model with the glow texture over its base skin.
 * Outside a shadow pass, the redraw lambda goes to SpiderLarvaeRenderer.geckoGlowPass, which
 * controls when it runs.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderLarvaeRenderer;
import net.lanvirel.entity.SpiderLarvaeEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderLarvaeLayer extends GeoRenderLayer<SpiderLarvaeEntity> {
	/**
	 * This is the same image that SpiderJumpLayer and SpiderLarvaeTinyLayer load.
	 */
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/spiderlarvaeglow.png");

	public SpiderLarvaeLayer(GeoRenderer<SpiderLarvaeEntity> entityRenderer) {
		super(entityRenderer);
	}

	@Override
	public void render(PoseStack poseStack, SpiderLarvaeEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		// Returns before casting or calling the renderer, so during a shadow pass this layer does
		// nothing at all.
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			return;
		}
		((SpiderLarvaeRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
			// Full colour factors (1, 1, 1, 1) keep the glow texture's own colours, and the fixed
			// 15728880 replaces the entity's packedLight.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, 1, 1, 1, 1);
		});
	}
}
