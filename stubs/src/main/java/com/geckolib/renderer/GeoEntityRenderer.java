// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState> extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
	protected final GeoModel<T> model;
	protected final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();
	protected float scaleWidth = 1;
	protected float scaleHeight = 1;

	public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
		super(context);
		this.model = model;
	}

	@Override
	public GeoModel<T> getGeoModel() {
		return this.model;
	}

	public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> renderLayer) {
		this.renderLayers.add(renderLayer);
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public R createRenderState() {
		return (R) new LivingEntityRenderState();
	}

	public R createRenderState(T animatable, Void relatedObject) {
		R renderState = createRenderState();
		captureDefaultRenderState(animatable, relatedObject, renderState, 1);
		addRenderData(animatable, relatedObject, renderState, 1);
		return renderState;
	}

	@Override
	public void extractRenderState(T entity, R renderState, float partialTick) {
		super.extractRenderState(entity, renderState, partialTick);
		if (renderState instanceof LivingEntityRenderState living) {
			living.bodyRot = entity.yBodyRot;
			living.yRot = entity.yHeadRot - entity.yBodyRot;
			living.xRot = entity.getXRot();
			if (entity instanceof LivingEntity livingEntity)
				living.deathTime = livingEntity.deathTime > 0 ? livingEntity.deathTime + partialTick : 0;
		}
		captureDefaultRenderState(entity, null, renderState, partialTick);
		addRenderData(entity, null, renderState, partialTick);
		this.model.addAdditionalStateData(entity, null, renderState);
		this.model.handleAnimations(entity, entity.getId(), renderState);
	}

	@Override
	public void captureDefaultRenderState(T animatable, Void relatedObject, R renderState, float partialTick) {
		renderState.addGeckolibData(DataTickets.PARTIAL_TICK, partialTick);
		renderState.addGeckolibData(DataTickets.TICK, animatable.tickCount + (double) partialTick);
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, animatable.yBodyRot);
		renderState.addGeckolibData(DataTickets.ENTITY_YAW, animatable.yHeadRot - animatable.yBodyRot);
		renderState.addGeckolibData(DataTickets.ENTITY_PITCH, animatable.getXRot());
		renderState.addGeckolibData(DataTickets.IS_MOVING, animatable.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6);
		renderState.addGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, animatable.isInvisible());
		renderState.addGeckolibData(DataTickets.RENDER_COLOR, getRenderColor(animatable, relatedObject, partialTick));
		renderState.addGeckolibData(DataTickets.PACKED_OVERLAY, OverlayTexture.NO_OVERLAY);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 90;
	}

	@Override
	public void submit(R renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraState) {
		BakedGeoModel bakedModel = this.model.getBakedModel(this.model.getModelResource(renderState));
		RenderPassInfo<R> pass = new RenderPassInfo<>(this, renderState, poseStack, bakedModel, cameraState, renderState.lightCoords,
				renderState.getOrDefaultGeckolibData(DataTickets.PACKED_OVERLAY, OverlayTexture.NO_OVERLAY), renderState.getOrDefaultGeckolibData(DataTickets.RENDER_COLOR, 0xFFFFFFFF),
				true);
		poseStack.pushPose();
		try {
			preRenderPass(pass, submitNodeCollector);
			if (renderState instanceof LivingEntityRenderState living && living.deathTime > 0)
				poseStack.mulPose(Axis.ZP.rotationDegrees(Math.min(1, (float) Math.sqrt((living.deathTime - 1) / 20f * 1.6f)) * getDeathMaxRotation(renderState)));
			// Nothing in this method turns the pose by the entity's body yaw, because
			// adjustRenderPose is the empty default here; GeckoLib's own entity renderer does
			// rotate the model to face the body's yaw.
			adjustRenderPose(pass);
			scaleModelForRender(pass, this.scaleWidth, this.scaleHeight);
			adjustModelBonesForRender(pass, new BoneSnapshots(bakedModel));
			RenderType renderType = getRenderType(renderState, getTextureLocation(renderState));
			submitRenderTasks(pass, submitNodeCollector, renderType);
			for (GeoRenderLayer<T, Void, R> layer : this.renderLayers) {
				layer.addPerBoneRender(pass, (bone, task) -> task.submitRenderTask(pass, bone, submitNodeCollector));
				layer.submitRenderTask(pass, submitNodeCollector);
			}
		} finally {
			poseStack.popPose();
		}
	}
}
