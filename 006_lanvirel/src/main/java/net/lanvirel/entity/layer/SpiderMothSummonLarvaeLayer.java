/*
 * Draws a second pass of a SpiderMothSummonLarvaeEntity's baked model textured with
 * friendlyspidermoth.png. When no shadow pass is running,
 * SpiderMothSummonLarvaeRenderer.geckoGlowPass receives that texture and a closure that performs
 * the redraw.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderMothSummonLarvaeRenderer;
import net.lanvirel.entity.SpiderMothSummonLarvaeEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMothSummonLarvaeLayer extends GeoRenderLayer<SpiderMothSummonLarvaeEntity> {
	/**
	 * SpiderMothSummonLayer uses the same image, but here it is drawn with fixed colour factors of
	 * 1 instead of a per-entity tint.
	 */
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/friendlyspidermoth.png");

	public SpiderMothSummonLarvaeLayer(GeoRenderer<SpiderMothSummonLarvaeEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The owning renderer has to be a SpiderMothSummonLarvaeRenderer, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public void render(PoseStack poseStack, SpiderMothSummonLarvaeEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			return;
		}
		((SpiderMothSummonLarvaeRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
			// The fresh consumer from bufferSource matches glowRenderType, so the glow vertices go
			// to that type rather than to the incoming buffer.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, 1, 1, 1, 1);
		});
	}
}
