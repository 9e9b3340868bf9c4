// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.model.GeoModel;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
	GeoModel<T> getGeoModel();

	default Identifier getTextureLocation(R renderState) {
		return getGeoModel().getTextureResource(renderState);
	}

	default RenderType getRenderType(R renderState, Identifier texture) {
		return RenderTypes.entityCutoutNoCull(texture);
	}

	default int getRenderColor(T animatable, O relatedObject, float partialTick) {
		return 0xFFFFFFFF;
	}

	default void addRenderData(T animatable, O relatedObject, R renderState, float partialTick) {
	}

	void captureDefaultRenderState(T animatable, O relatedObject, R renderState, float partialTick);

	default void preRenderPass(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector submitNodeCollector) {
	}

	default void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
	}

	default void scaleModelForRender(RenderPassInfo<R> renderPassInfo, float widthScale, float heightScale) {
		if (widthScale != 1 || heightScale != 1)
			renderPassInfo.poseStack().scale(widthScale, heightScale, widthScale);
	}

	default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {
	}

	default void submitRenderTasks(RenderPassInfo<R> renderPassInfo, OrderedSubmitNodeCollector renderTasks, RenderType renderType) {
		if (renderType == null)
			return;
		renderTasks.submitCustomGeometry(renderPassInfo.poseStack(), renderType, (pose, vertexConsumer) -> {
			for (GeoBone bone : renderPassInfo.model().topLevelBones())
				bone.render(renderPassInfo, renderPassInfo.poseStack(), vertexConsumer, renderPassInfo.packedLight(), renderPassInfo.packedOverlay(), renderPassInfo.renderColor());
		});
	}
}
