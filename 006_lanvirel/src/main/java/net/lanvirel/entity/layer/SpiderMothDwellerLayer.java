/*
 * Puts a glow overlay on SpiderMothDwellerEntity by rendering its baked model again with
 * draconicglow.png. Unless a shadow pass is running, SpiderMothDwellerRenderer.geckoGlowPass gets
 * the texture and the redraw closure and decides when to run it.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderMothDwellerRenderer;
import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMothDwellerLayer extends GeoRenderLayer<SpiderMothDwellerEntity> {
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/draconicglow.png");

	public SpiderMothDwellerLayer(GeoRenderer<SpiderMothDwellerEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The owning renderer must be a SpiderMothDwellerRenderer, or the cast below fails with
	 * ClassCastException.
	 */
	@Override
	public void render(PoseStack poseStack, SpiderMothDwellerEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			return;
		}
		((SpiderMothDwellerRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
			// The light, overlay and colour arguments ignore what this call received. They are a
			// fixed 15728880, OverlayTexture.f_118083_, and 1 for each of red, green, blue and
			// alpha.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, 1, 1, 1, 1);
		});
	}
}
