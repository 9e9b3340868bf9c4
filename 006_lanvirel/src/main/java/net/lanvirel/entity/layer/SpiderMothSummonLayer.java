/*
 * Gives SpiderMothSummonEntity a tinted glow overlay by redrawing its baked model with
 * friendlyspidermoth.png in a colour read per entity. Outside shadow passes,
 * SpiderMothSummonRenderer.geckoGlowPass gets the texture and a closure. The closure reads the
 * tint, picks a render type from its alpha and redraws.
 */
package net.lanvirel.entity.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.ShaderShadowSupport;
import net.lanvirel.client.renderer.SpiderMothSummonRenderer;
import net.lanvirel.entity.SpiderMothSummonEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SpiderMothSummonLayer extends GeoRenderLayer<SpiderMothSummonEntity> {
	private static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/entities/friendlyspidermoth.png");

	public SpiderMothSummonLayer(GeoRenderer<SpiderMothSummonEntity> entityRenderer) {
		super(entityRenderer);
	}

	@Override
	public void render(PoseStack poseStack, SpiderMothSummonEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			float partialTick, int packedLight, int packedOverlay) {
		if (ShaderShadowSupport.isRenderingShadowPass()) {
			return;
		}
		((SpiderMothSummonRenderer) getRenderer()).geckoGlowPass(GLOW_TEXTURE, () -> {
			// The shifts below read this as alpha in the top byte, then red, green and blue. The
			// >>> operator keeps alpha in 0..255; with >>, an alpha of 0xFF would become -1 and
			// wrongly pick the translucent type.
			int tint = SpiderMothSummonRenderer.glowArgb(animatable);
			// Partially transparent tints need a translucent render type
			RenderType glowRenderType = (tint >>> 24) < 255 ? RenderType.m_110473_(GLOW_TEXTURE) : RenderType.m_110464_(GLOW_TEXTURE);
			// Each channel is divided by 255. For example, tint 0x80FF4000 gives red 1.0, green
			// 64/255 (about 0.25), blue 0 and alpha 128/255 (about 0.5), and it took m_110473_
			// because 128 < 255. An opaque 0xFFFFFFFF gives m_110464_ and all factors 1.
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowRenderType, bufferSource.m_6299_(glowRenderType), partialTick, 15728880,
					OverlayTexture.f_118083_, ((tint >>> 16) & 0xFF) / 255.0F, ((tint >>> 8) & 0xFF) / 255.0F, (tint & 0xFF) / 255.0F, (tint >>> 24) / 255.0F);
		});
	}
}
