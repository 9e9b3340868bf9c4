/*
 * Draws a glowing copy of a SpiderJumpEntity's baked GeckoLib model over the normal one, using a
 * separate glow texture. Outside shadow passes, the redraw is handed to the owning renderer's
 * geckoGlowPass, which decides when it runs.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderJumpRenderer;
import net.lanvirel.entity.SpiderJumpEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderJumpLayer extends GeoRenderLayer<SpiderJumpEntity> {
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/spiderlarvaeglow.png");

	public SpiderJumpLayer(GeoRenderer<SpiderJumpEntity> entityRenderer) {
		super(entityRenderer);
	}

	/**
	 * The layer must be attached to a SpiderJumpRenderer, or the cast below throws
	 * ClassCastException.
	 */
	@Override
	public void render(PoseStack poseStack, SpiderJumpEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			return;
		}
		((SpiderJumpRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			RenderType glowRenderType = RenderType.m_110464_(GLOW_TEXTURE);
			// The incoming renderType, buffer and packedLight are not used. The glow type gets its
			// own consumer and a fixed light value, and colour factors of 1 leave the texture
			// untinted.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, 1, 1, 1, 1);
		});
	}
}
