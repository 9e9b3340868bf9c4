/*
 * Adds a second draw of a SpiderMatriarchLarvaeEntity's baked model textured with
 * matriarch_larvae_glow.png. Outside shadow passes, the model, pose stack and buffers from this
 * call are captured in a closure. That closure and the texture go to
 * SpiderMatriarchLarvaeRenderer.geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderMatriarchLarvaeRenderer;
import net.lanvirel.entity.SpiderMatriarchLarvaeEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMatriarchLarvaeLayer extends GeoRenderLayer<SpiderMatriarchLarvaeEntity> {
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/matriarch_larvae_glow.png");

	public SpiderMatriarchLarvaeLayer(GeoRenderer<SpiderMatriarchLarvaeEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * Requires a SpiderMatriarchLarvaeRenderer as owner; the cast throws ClassCastException for
	 * any other GeoRenderer.
	 */
	@Override
	public void render(PoseStack poseStack, SpiderMatriarchLarvaeEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			return;
		}
		((SpiderMatriarchLarvaeRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
			// reRender takes red, green, blue and alpha last, and all four are 1 here. Light is
			// the fixed 15728880 instead of packedLight, and the overlay is
			// OverlayTexture.f_118083_ instead of packedOverlay.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, 1, 1, 1, 1);
		});
	}
}
