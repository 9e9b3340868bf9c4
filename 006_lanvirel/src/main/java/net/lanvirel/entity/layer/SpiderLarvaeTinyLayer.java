/*
 * Overlays a glow render of a SpiderLarvaeTinyEntity's baked model, reusing the larvae glow
 * texture. Outside a shadow pass it passes a redraw closure to
 * SpiderLarvaeTinyRenderer.geckoGlowPass. The closure captures this call's pose stack, buffers and
 * partial tick.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderLarvaeTinyRenderer;
import net.lanvirel.entity.SpiderLarvaeTinyEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderLarvaeTinyLayer extends GeoRenderLayer<SpiderLarvaeTinyEntity> {
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/spiderlarvaeglow.png");

	public SpiderLarvaeTinyLayer(GeoRenderer<SpiderLarvaeTinyEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * Only works when getRenderer() is a SpiderLarvaeTinyRenderer, because the cast below fails at
	 * runtime otherwise.
	 */
	@Override
	public void render(PoseStack poseStack, SpiderLarvaeTinyEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			return;
		}
		((SpiderLarvaeTinyRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// Built inside the closure, so the render type is looked up only if geckoGlowPass
			// actually runs it.
			RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, 1, 1, 1, 1);
		});
	}
}
