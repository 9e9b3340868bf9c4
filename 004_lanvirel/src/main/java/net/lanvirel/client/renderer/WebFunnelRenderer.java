package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.WebFunnelEntity;
import net.lanvirel.entity.model.WebFunnelModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * GeckoLib renderer for WebFunnelEntity. It also supplies per-bone world frames and default model
 * bounds to the GeckoRenderer sources.
 */
public class WebFunnelRenderer extends GeoEntityRenderer<WebFunnelEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;

	public WebFunnelRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new WebFunnelModel());
		this.shadowRadius = 1f;
	}

	@Override
	public RenderType getRenderType(WebFunnelEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep the parent's render type. Visible ones use a translucent type so
		// that alpha takes effect.
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.entityTranslucent(this.getTextureLocation(animatable));
		}
	}

	/**
	 * Applies the fixed model scale and, outside of re-renders, the entity's preview scale.
	 */
	@Override
	public void preRender(PoseStack poseStack, WebFunnelEntity entity, BakedGeoModel bakedModel, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		float proceduralScale = 1.30F;
		this.scaleHeight = proceduralScale;
		this.scaleWidth = proceduralScale;
		float previewScale = entity.geckoPreviewScale();
		// Re-render passes skip this, so the preview scale is applied once per frame. A scale of
		// exactly 1 skips the call.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, bakedModel, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof WebFunnelEntity entity)) {
			return Map.of();
		}
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack matrix = new PoseStack();
		// Must match the scale set in preRender and geckoRendererDefaultBounds, or the frames
		// drift from the drawn model.
		float proceduralScale = 1.30F;
		if (!Float.isFinite(proceduralScale)) {
			return Map.of();
		}
		matrix.scale(proceduralScale, proceduralScale, proceduralScale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null && entity.getVehicle().shouldRiderSit());
		float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float entityYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = entityYaw - bodyRot;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity livingentity) {
			bodyRot = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
			// Head yaw relative to the vehicle's body is clamped to ±85°. Past 50° (50² = 2500)
			// the body turns 20% toward the head: a 60° difference leaves the body 48° behind the
			// head.
			float clampedDiff = Mth.clamp(Mth.wrapDegrees(entityYaw - bodyRot), -85, 85);
			bodyRot = entityYaw - clampedDiff;
			if (clampedDiff * clampedDiff > 2500f)
				bodyRot += clampedDiff * 0.2f;
			netHeadYaw = entityYaw - bodyRot;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();
			if (bedDirection != null) {
				// A sleeping entity is shifted along the bed direction by its standing eye height
				// minus 0.1.
				float eyeHeight = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				matrix.translate(-bedDirection.getStepX() * eyeHeight, 0, -bedDirection.getStepZ() * eyeHeight);
			}
		}
		float ageInTicks = entity.tickCount + partialTick;
		this.applyRotations(entity, matrix, ageInTicks, bodyRot, partialTick);
		float limbSwing = 0f;
		float limbSwingAmount = 0f;
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			// Babies swing limbs three times as fast. Swing amount is capped at 1.
			if (entity.isBaby())
				limbSwing *= 3f;
			if (limbSwingAmount > 1f)
				limbSwingAmount = 1f;
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 deltaMovement = entity.getDeltaMovement();
		// Moving means the mean horizontal speed reaches the motion threshold and there is some
		// limb swing.
		boolean isMoving = (float) (Math.abs(deltaMovement.x) + Math.abs(deltaMovement.z)) / 2 >= this.getMotionAnimThreshold(entity)
				&& limbSwingAmount != 0;
		AnimationState<WebFunnelEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
		// Animations run before the bone walk so that bone rotations reflect this partial tick.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
		matrix.translate(0, 0.01F, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		Vec3 entityOrigin = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(matrix, entityOrigin);
		// Frames with non-finite values are dropped instead of stored.
		if (modelFrame.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				model.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName,
				software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (GeoBone bone : model.topLevelBones()) {
			// At most 1024 frames are collected. Later top-level bones are skipped once the cap is
			// reached.
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(matrix, bone, entityOrigin, frames, 0, requested, selected);
		}
		// Returns an immutable copy; the insertion order of the LinkedHashMap is not kept.
		return Map.copyOf(frames);
	}

	private static void geckoRendererWalk(PoseStack matrix, GeoBone bone, Vec3 entityOrigin,
			Map<String, GeckoRendererBoneFrame> frames, int depth, java.util.Set<String> requested,
			java.util.Set<?> selected) {
		// Recursion stops below depth 128. A null selection walks every bone.
		if (frames.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// Each bone's transforms are pushed and popped in finally, so the stack stays balanced on
		// early return or exception.
		matrix.pushPose();
		try {
			RenderUtils.translateMatrixToBone(matrix, bone);
			RenderUtils.translateToPivotPoint(matrix, bone);
			RenderUtils.rotateMatrixAroundBone(matrix, bone);
			RenderUtils.scaleMatrixForBone(matrix, bone);
			// A null request records every walked bone. Unrequested bones are still walked so
			// their children can be reached.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f pose = matrix.last().pose();
				org.joml.Vector3f origin = pose.transformPosition(new org.joml.Vector3f());
				// Each axis is a transformed unit vector minus the origin, so it carries the
				// bone's rotation and scale but not its translation.
				org.joml.Vector3f x = pose.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
				org.joml.Vector3f y = pose.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
				org.joml.Vector3f z = pose.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						entityOrigin.add(origin.x, origin.y, origin.z),
						new Vec3(x.x - origin.x, x.y - origin.y, x.z - origin.z),
						new Vec3(y.x - origin.x, y.y - origin.y, y.z - origin.z),
						new Vec3(z.x - origin.x, z.y - origin.y, z.z - origin.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children are walked, so each child starts from
			// this bone's frame.
			RenderUtils.translateAwayFromPivotPoint(matrix, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					return;
				geckoRendererWalk(matrix, child, entityOrigin, frames, depth + 1, requested, selected);
			}
		} finally {
			matrix.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, WebFunnelEntity animatable, BakedGeoModel model, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// The capture active on entry is saved and restored in finally, so a nested render cannot
		// leave a stale capture behind.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// A GPU capture is only attempted on the first pass, with a render type present. It
			// records whether the type is translucent.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = this.getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick,
					packedLight, packedOverlay, red, green, blue, alpha);
			if (this.gpuCapture != null) {
				// This cast requires bufferSource to be a BufferSource whenever a capture exists.
				this.gpuCapture.submit(renderType,
						(net.minecraft.client.renderer.MultiBufferSource.BufferSource) bufferSource, packedLight,
						packedOverlay, red, green, blue, alpha);
			}
		} finally {
			this.gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// While capturing, bones are sampled into the mesh instead of drawn.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// With Iris entity buffers and no glow mask, try the shared cube geometry path first.
		if (!AnimatedWorldMesh.usesIrisEntityBuffers() || this.geckoGlowMask != null
				|| !CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red,
				green, blue, alpha))
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof WebFunnelEntity entity)) {
			// Non-matching entities get a zeroed three-element array.
			return new double[3];
		}
        double scale = 1.30D;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}


	/** Draws glow geometry with only its textured mask cubes visible. */
	public void geckoGlowPass(ResourceLocation mask, Runnable pass) {
		// The previous mask is restored even if the pass throws, so nested glow passes restore the
		// outer mask.
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			pass.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes hidden by the mask are not drawn.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// Falls back to GeckoLib cube drawing when the shared geometry path declines.
		if (!CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

}
