/*
 * Redraws a SpiderMatriarchEntity's baked model a second time with matriarch_glow.png to lay a
 * glow over the base texture. The shadow check comes first. After it, geckoGlowPass on the owning
 * SpiderMatriarchRenderer is given the texture and a closure that does the redraw.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderMatriarchRenderer;
import net.lanvirel.entity.SpiderMatriarchEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMatriarchLayer extends GeoRenderLayer<SpiderMatriarchEntity> {
	/**
	 * This is a different image from the matriarch_larvae_glow.png used by the larvae layer.
	 */
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/matriarch_glow.png");

	public SpiderMatriarchLayer(GeoRenderer<SpiderMatriarchEntity> entityRenderer) {
		super(entityRenderer);
	}

	@Override
	public void render(PoseStack poseStack, SpiderMatriarchEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		// Checked before anything else, so the glow closure is not even built during a shadow
		// pass.
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			return;
		}
		((SpiderMatriarchRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
			// Uses the glow render type's own consumer, full colour factors and a fixed light
			// value in place of the values this call received.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, 1, 1, 1, 1);
		});
	}
}
