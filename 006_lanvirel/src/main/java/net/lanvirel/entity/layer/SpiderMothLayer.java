/*
 * Overlays a glow on SpiderMothEntity by re-rendering its baked GeckoLib model with
 * horrormothglow.png. Outside shadow passes, SpiderMothRenderer.geckoGlowPass receives the texture
 * and a closure that captures this call's arguments and does the redraw.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderMothRenderer;
import net.lanvirel.entity.SpiderMothEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMothLayer extends GeoRenderLayer<SpiderMothEntity> {
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/horrormothglow.png");

	public SpiderMothLayer(GeoRenderer<SpiderMothEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The cast below ties this layer to SpiderMothRenderer; attaching it to another GeoRenderer
	 * throws ClassCastException at render time.
	 */
	@Override
	public void render(PoseStack poseStack, SpiderMothEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			return;
		}
		((SpiderMothRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
			// Colour factors of 1 keep the texture as it is. The passed renderType, buffer and
			// packedLight go unused in favour of the glow type's consumer and 15728880.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, 1, 1, 1, 1);
		});
	}
}
