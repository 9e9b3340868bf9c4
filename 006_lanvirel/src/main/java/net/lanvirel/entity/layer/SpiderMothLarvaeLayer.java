/*
 * Renders a SpiderMothLarvaeEntity's baked model once more with horrormothglow.png to lay a glow
 * over it. The shadow-pass check gates the work. The redraw itself is a closure passed with the
 * texture to SpiderMothLarvaeRenderer.geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderMothLarvaeRenderer;
import net.lanvirel.entity.SpiderMothLarvaeEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMothLarvaeLayer extends GeoRenderLayer<SpiderMothLarvaeEntity> {
	/**
	 * SpiderMothLayer uses the same texture, so both entities show the same glow image.
	 */
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/horrormothglow.png");

	public SpiderMothLarvaeLayer(GeoRenderer<SpiderMothLarvaeEntity> entityRenderer) {
		super(entityRenderer);
	}

	@Override
	public void render(PoseStack poseStack, SpiderMothLarvaeEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			// This return exits only this layer's render, so it skips the glow in shadow passes
			// without stopping anything else the renderer draws.
			return;
		}
		((SpiderMothLarvaeRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// Looked up each time the closure runs rather than stored in a field.
			RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, 1, 1, 1, 1);
		});
	}
}
