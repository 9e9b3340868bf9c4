package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.BloodWormEntity;
import net.lanvirel.entity.model.BloodWormModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Renders the blood worm through GeckoLib and also answers bone-frame and default-bounds queries
 * without drawing anything.
 */
public class BloodWormRenderer extends GeoEntityRenderer<BloodWormEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;
	public BloodWormRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new BloodWormModel());
		// A zero radius means no shadow is drawn under the worm.
		shadowRadius = 0.0f;
	}

	@Override
	public RenderType getRenderType(BloodWormEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's default render type; otherwise render translucent.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, BloodWormEntity entity, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green,
			float blue, float alpha) {
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		float scale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		// These are set before super.preRender runs, so the base renderer scales the model with
		// the procedure's value on every pass.
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float geckoPreview = entity.geckoPreviewScale();
		// The preview scale is applied to the pose stack on the first pass only, on top of
		// the procedure-driven visual scale.
		if (!isReRender && geckoPreview != 1F)
			poseStack.scale(geckoPreview, geckoPreview, geckoPreview);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green,
				blue, alpha);
	}

	/**
	 * Rebuilds the pose on a fresh stack with the same scale, yaw, sleep offset and animation
	 * state used for drawing. The result is keyed by bone name, with MODEL_FRAME for the model
	 * itself. It is empty for other entity types or a non-finite scale.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof BloodWormEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Apply the same visual scale as preRender so bone readback matches the rendered size.
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		float visualScale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		// A non-finite scale would make every frame non-finite, so nothing is returned.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null && entity.getVehicle().shouldRiderSit();
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			// While seated, the head stays within 85 degrees of the vehicle's body. Past 50
			// degrees (2500 is 50 squared) the body turns a further 20 percent toward the head.
			// For example, a 70 degree gap leaves netHeadYaw at 70 - 14 = 56.
			float limit = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - limit;
			if (limit * limit > 2500)
				bodyYaw += limit * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();
			if (bedDirection != null) {
				float eyeHeight = entity.getEyeHeight(Pose.STANDING);
				// A sleeping body is shifted along the bed direction by eye height minus 0.1.
				stack.translate(-bedDirection.getStepX() * (eyeHeight - 0.1f), 0, -bedDirection.getStepZ() * (eyeHeight - 0.1f));
			}
		}
		// This goes through the override below, so readback uses the entity's sampled visual yaw,
		// just as drawing does.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick);
		float limbSwing = 0;
		float limbSwingAmount = 0;
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			// Baby limbs cycle three times as fast.
			if (entity.isBaby())
				limbSwing *= 3f;
			limbSwingAmount = Math.min(1f, limbSwingAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// The entity counts as moving only when the mean horizontal speed reaches the threshold
		// and the limbs are actually swinging.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f >= getMotionAnimThreshold(entity)
				&& limbSwingAmount != 0;
		AnimationState<BloodWormEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// All state data must be in place before handleAnimations so the controllers see this
		// frame's values.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		// This small lift comes after rotations and before the bone walk, so every recorded frame
		// includes it.
		stack.translate(0, 0.01f, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone positions are offsets in model space, added to this interpolated entity position.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName,
				GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024 cap counts the model frame as well.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	// Walks the bone hierarchy with the per-bone translate/rotate/scale transforms and
	// records each requested bone's frame without drawing anything.
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// Push and pop are paired in finally, so the shared stack stays balanced when a subtree
		// returns early or throws.
		stack.pushPose();
		try {
			// The order of translate, pivot, rotate and scale has to stay as it is, or recorded
			// frames stop matching the drawn bones.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				// Each axis is the transformed unit point minus the transformed origin, so its
				// length carries the bone's scale as well as its rotation.
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are walked after leaving the pivot, relative to the bone's own translated
			// frame.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	// The rendered body yaw is sampled by the entity itself.
	private float ultimateVisualYaw(BloodWormEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	protected void applyRotations(BloodWormEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, BloodWormEntity animatable, BakedGeoModel model, RenderType type, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The outer capture is saved and cleared, so a nested or re-render pass never samples into
		// it, and it is restored even if rendering throws.
		AnimatedWorldMesh.Capture previousGpuCapture = gpuCapture;
		gpuCapture = null;
		try {
			// Capture happens only on the first pass with a usable render type.
			if (!isReRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, type, texture, bufferSource, alpha);
				if (mesh != null) {
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(
							texture));
				}
			}
			super.actuallyRender(poseStack, animatable, model, type, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submission follows the base render so every bone has been sampled first.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previousGpuCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// During a capture, bones are sampled instead of emitted as vertices.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		if (
				// With Iris entity buffers and no glow pass active, whole bones go through
				// the cube geometry path; everything else falls back to GeckoLib.
				!(AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null)
						|| !CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green,
						blue, alpha))
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof BloodWormEntity entity))
			return new double[3];
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		double scale = BloodWormEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The mask holds only while draw runs and is restored afterwards, even on a throw, so nested
	 * passes get their outer mask back.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = geckoGlowMask;
		try { geckoGlowMask = texture; draw.run(); } finally { geckoGlowMask = before; }
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// In a glow pass, cubes the mask marks as not visible are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (!CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
