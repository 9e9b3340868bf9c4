/*
 * Gives SpiderLungerEntity a glow overlay by redrawing its baked model with lunger_glow.png.
 * Shadow passes are skipped; otherwise SpiderLungerRenderer.geckoGlowPass receives the texture and
 * a closure that performs the redraw.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderLungerRenderer;
import net.lanvirel.entity.SpiderLungerEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderLungerLayer extends GeoRenderLayer<SpiderLungerEntity> {
	/**
	 * Unlike the larvae layers, this one loads its own glow image.
	 */
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/lunger_glow.png");

	public SpiderLungerLayer(GeoRenderer<SpiderLungerEntity> entityRenderer) {
		super(entityRenderer);
	}

	@Override
	public void render(PoseStack poseStack, SpiderLungerEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		// Leaves without drawing when ShaderShadowSupport reports a shadow pass, so the glow adds
		// nothing to that pass.
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			return;
		}
		((SpiderLungerRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
			// The consumer comes from bufferSource for the glow type rather than from the
			// passed-in buffer, so the vertices go to the glow type's batch.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, 1, 1, 1, 1);
		});
	}
}
