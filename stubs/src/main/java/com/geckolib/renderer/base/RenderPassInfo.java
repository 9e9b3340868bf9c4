// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.renderer.base;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class RenderPassInfo<R extends GeoRenderState> {
	private final GeoRenderer<?, ?, R> renderer;
	private final R renderState;
	private final PoseStack poseStack;
	private final BakedGeoModel model;
	private final CameraRenderState cameraState;
	private final int packedLight;
	private final int packedOverlay;
	private final int renderColor;
	private final boolean willRender;

	public RenderPassInfo(GeoRenderer<?, ?, R> renderer, R renderState, PoseStack poseStack, BakedGeoModel model, CameraRenderState cameraState, int packedLight, int packedOverlay,
			int renderColor, boolean willRender) {
		this.renderer = renderer;
		this.renderState = renderState;
		this.poseStack = poseStack;
		this.model = model;
		this.cameraState = cameraState;
		this.packedLight = packedLight;
		this.packedOverlay = packedOverlay;
		this.renderColor = renderColor;
		this.willRender = willRender;
	}

	public static <R extends GeoRenderState> RenderPassInfo<R> create(GeoRenderer<?, ?, R> renderer, R renderState, PoseStack poseStack, CameraRenderState cameraState,
			boolean willRender) {
		BakedGeoModel model = renderer.getGeoModel().getBakedModel(renderer.getGeoModel().getModelResource(renderState));
		return new RenderPassInfo<>(renderer, renderState, poseStack, model, cameraState, renderState.getOrDefaultGeckolibData(DataTickets.PACKED_LIGHT, LightTexture.FULL_BRIGHT),
				renderState.getOrDefaultGeckolibData(DataTickets.PACKED_OVERLAY, OverlayTexture.NO_OVERLAY), renderState.getOrDefaultGeckolibData(DataTickets.RENDER_COLOR, 0xFFFFFFFF),
				willRender);
	}

	public GeoRenderer<?, ?, R> renderer() {
		return this.renderer;
	}

	public R renderState() {
		return this.renderState;
	}

	public PoseStack poseStack() {
		return this.poseStack;
	}

	public BakedGeoModel model() {
		return this.model;
	}

	public CameraRenderState cameraState() {
		return this.cameraState;
	}

	public int packedLight() {
		return this.packedLight;
	}

	public int packedOverlay() {
		return this.packedOverlay;
	}

	public int renderColor() {
		return this.renderColor;
	}

	public boolean willRender() {
		return this.willRender;
	}

	public void renderPosed(Runnable task) {
		this.poseStack.pushPose();
		try {
			task.run();
		} finally {
			this.poseStack.popPose();
		}
	}
}
