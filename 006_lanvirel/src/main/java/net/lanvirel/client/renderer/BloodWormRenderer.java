/*
 * Draws the blood worm through GeckoLib and also serves its bone frames and default bounds to
 * other renderer code. preRender takes the model scale from the visual-scale procedure.
 * actuallyRender then picks a GPU mesh capture or a shader bone cache for that one draw, and
 * renderCubesOfBone and renderCube send each bone or cube to that path or to GeckoLib's default.
 * geckoRendererBones rebuilds the entity's pose on a fresh PoseStack, runs the animations when no
 * IK pose is evaluated, and walks the bone tree into world-space frames. The three fields are
 * per-draw state that is saved and restored around nested draws and glow passes.
 */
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

public class BloodWormRenderer extends GeoEntityRenderer<BloodWormEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its callback; it disables the mesh capture and shader
	 * cache, and filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;

	public BloodWormRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new BloodWormModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(BloodWormEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When the entity check holds, GeckoLib's own choice is kept; otherwise a type is built
		// from the entity's texture, the same factory actuallyRender compares against when
		// creating a capture.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, BloodWormEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		double scaleValue = BloodWormEntityVisualScaleProcedure.execute(entity);
		// The procedure's single value drives both inherited scale fields, so the model is always
		// scaled uniformly.
		this.scaleHeight = (float) scaleValue;
		this.scaleWidth = (float) scaleValue;
		final float geckoPreviewScale = entity.geckoPreviewScale();
		// Applied only on the first pass, not on re-renders; a value of exactly 1 is skipped
		// because it would change nothing.
		if (!isReRender && geckoPreviewScale != 1.0f) poseStack.m_85841_(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type gets an empty map rather than an error.
		if (!(rawEntity instanceof BloodWormEntity geckoRendererEntity))
			return Map.of();
		BakedGeoModel geckoRendererModel = getGeoModel()
				.getBakedModel(getGeoModel().getModelResource(geckoRendererEntity));
		// A fresh stack keeps every bone position relative to the entity; the interpolated world
		// position is added later through origin.
		PoseStack stack = new PoseStack();
		Level world = geckoRendererEntity.m_9236_();
		double x = geckoRendererEntity.m_20185_();
		double y = geckoRendererEntity.m_20186_();
		double z = geckoRendererEntity.m_20189_();
		double scaleValue = BloodWormEntityVisualScaleProcedure.execute(geckoRendererEntity);
		float visualScale = (float) scaleValue;
		// A NaN or infinite scale returns no frames instead of frames full of non-finite values.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean geckoRendererShouldSit = geckoRendererEntity.m_20159_() && geckoRendererEntity.m_20202_() != null
				&& geckoRendererEntity.m_20202_().shouldRiderSit();
		float geckoRendererBodyYaw = Mth.m_14189_(partialTick, geckoRendererEntity.f_20884_,
				geckoRendererEntity.f_20883_);
		float geckoRendererHeadYaw = Mth.m_14189_(partialTick, geckoRendererEntity.f_20886_,
				geckoRendererEntity.f_20885_);
		float geckoRendererNetHeadYaw = geckoRendererHeadYaw - geckoRendererBodyYaw;
		if (geckoRendererShouldSit && geckoRendererEntity.m_20202_() instanceof LivingEntity geckoRendererRidingLiving) {
			geckoRendererBodyYaw = Mth.m_14189_(partialTick, geckoRendererRidingLiving.f_20884_,
					geckoRendererRidingLiving.f_20883_);
			// Worked example: head yaw 100 and vehicle body yaw 0 wrap to 100, which clamps to 85,
			// so body yaw is 15; since 85² = 7225 > 2500, body yaw gains 17 to become 32, leaving
			// a net head yaw of 68.
			float angleDifference = Mth.m_14036_(Mth.m_14177_(geckoRendererHeadYaw - geckoRendererBodyYaw), -85.0F,
					85.0F);
			geckoRendererBodyYaw = geckoRendererHeadYaw - angleDifference;
			if (angleDifference * angleDifference > 2500.0F)
				geckoRendererBodyYaw += angleDifference * 0.2F;
			geckoRendererNetHeadYaw = geckoRendererHeadYaw - geckoRendererBodyYaw;
		}
		// A sleeping entity with a bed direction is shifted against that direction by its standing
		// eye height minus 0.1.
		if (geckoRendererEntity.m_20089_() == Pose.SLEEPING) {
			Direction geckoRendererBedOrientation = geckoRendererEntity.m_21259_();
			if (geckoRendererBedOrientation != null) {
				float geckoRendererEyePosition = geckoRendererEntity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-geckoRendererBedOrientation.m_122429_() * geckoRendererEyePosition, 0.0F,
						-geckoRendererBedOrientation.m_122431_() * geckoRendererEyePosition);
			}
		}
		// The bob age is tick count plus partialTick; the applyRotations override below swaps in
		// the entity's sampled visual yaw.
		applyRotations(geckoRendererEntity, stack, geckoRendererEntity.f_19797_ + partialTick, geckoRendererBodyYaw,
				partialTick);
		// When an IK pose has already been evaluated, the animations are not rerun, so the bones
		// keep that pose.
		if (!GeckoRendererSources.hasEvaluatedIkPose(geckoRendererEntity)) {
			float geckoRendererLimbSwing = 0.0F;
			float geckoRendererLimbSwingAmount = 0.0F;
			if (!geckoRendererShouldSit && geckoRendererEntity.m_6084_()) {
				geckoRendererLimbSwingAmount = geckoRendererEntity.f_267362_.m_267711_(partialTick);
				geckoRendererLimbSwing = geckoRendererEntity.f_267362_.m_267590_(partialTick);
				if (geckoRendererEntity.m_6162_())
					geckoRendererLimbSwing *= 3.0F;
				// The swing amount is capped at 1; it stays 0 while sitting or when the m_6084_
				// check fails, which also makes geckoRendererIsMoving false.
				geckoRendererLimbSwingAmount = Math.min(1.0F, geckoRendererLimbSwingAmount);
			}
			float geckoRendererHeadPitch = Mth.m_14179_(partialTick, geckoRendererEntity.f_19860_,
					geckoRendererEntity.m_146909_());
			Vec3 geckoRendererVelocity = geckoRendererEntity.m_20184_();
			// Movement is the mean of the absolute X and Z velocity, e.g. vx 0.02 and vz 0 give
			// 0.01, compared against the motion threshold.
			boolean geckoRendererIsMoving = (float) (Math.abs(geckoRendererVelocity.f_82479_)
					+ Math.abs(geckoRendererVelocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(geckoRendererEntity)
					&& geckoRendererLimbSwingAmount != 0.0F;
			AnimationState<BloodWormEntity> geckoRendererAnimationState = new AnimationState<>(geckoRendererEntity,
					geckoRendererLimbSwing, geckoRendererLimbSwingAmount, partialTick, geckoRendererIsMoving);
			geckoRendererAnimationState.setData(DataTickets.TICK, geckoRendererEntity.getTick(geckoRendererEntity));
			geckoRendererAnimationState.setData(DataTickets.ENTITY, geckoRendererEntity);
			// Yaw and pitch are passed negated into the model data.
			geckoRendererAnimationState.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(geckoRendererShouldSit, geckoRendererEntity.m_6162_(),
							-geckoRendererNetHeadYaw, -geckoRendererHeadPitch));
			// Extra state data is added before handleAnimations so the controllers can read it
			// during that call.
			getGeoModel().addAdditionalStateData(geckoRendererEntity, getInstanceId(geckoRendererEntity),
					geckoRendererAnimationState::setData);
			getGeoModel().handleAnimations(geckoRendererEntity, getInstanceId(geckoRendererEntity),
					geckoRendererAnimationState);
		}
		// A 0.01 upward lift is applied before any bone transform, so every frame includes it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, geckoRendererEntity.f_19790_, geckoRendererEntity.m_20185_()),
				Mth.m_14139_(partialTick, geckoRendererEntity.f_19791_, geckoRendererEntity.m_20186_()),
				Mth.m_14139_(partialTick, geckoRendererEntity.f_19792_, geckoRendererEntity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The model frame is stored only when all its values are finite.
		if (modelFrame.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> names = GeckoRendererSources.requestedBones(rawEntity);
		// When a name set is given, only the selected part of the hierarchy is walked; the walk
		// returns early for any bone outside it.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(geckoRendererModel.topLevelBones(), names,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : geckoRendererModel.topLevelBones()) {
			// Output is capped at 1024 frames, checked again at every level of the walk.
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, frames, 0, names, selected);
		}
		// The result cannot be modified, and Map.copyOf does not keep the insertion order gathered
		// in the LinkedHashMap.
		return Map.copyOf(frames);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> names, Set<?> selected) {
		// Depth over 128 stops the recursion, and reaching the frame cap stops it too.
		if (frames.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// Push and pop sit in try/finally, so the caller's stack stays balanced even if a bone
		// transform throws.
		stack.m_85836_();
		try {
			// Same transform order GeckoLib uses before drawing a bone's cubes, so the frame
			// matches the drawn geometry.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null name set records every bone visited.
			if (names == null || names.contains(bone.getName())) {
				var matrix = stack.m_85850_().m_252922_();
				// Each axis is the transformed unit point minus the transformed origin, so it
				// carries rotation and scale; with scale 2, the X axis has length 2.
				var p = matrix.transformPosition(new org.joml.Vector3f());
				var xa = matrix.transformPosition(new org.joml.Vector3f(1F, 0F, 0F));
				var ya = matrix.transformPosition(new org.joml.Vector3f(0F, 1F, 0F));
				var za = matrix.transformPosition(new org.joml.Vector3f(0F, 0F, 1F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(p.x, p.y, p.z), new Vec3(xa.x - p.x, xa.y - p.y, xa.z - p.z),
						new Vec3(ya.x - p.x, ya.y - p.y, ya.z - p.z), new Vec3(za.x - p.x, za.y - p.y, za.z - p.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			// Children are walked after leaving the pivot, as in GeckoLib's recursive render, so
			// they start from the parent's transform.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, frames, depth + 1, names, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	/**
	 * Body yaw used for rendering, as sampled by the entity from the stock
	 * body yaw.
	 */
	private float ultimateVisualYaw(BloodWormEntity entity, float partialTick, float stockBodyYaw) {
		float base = entity.ultimateSampleVisualYaw(partialTick, stockBodyYaw);
		return base;
	}

	@Override
	protected void applyRotations(BloodWormEntity entity, PoseStack poseStack, float bob, float bodyYaw, float partialTick) {
		// The stock body yaw is replaced by the entity's sampled visual yaw before GeckoLib
		// rotates the stack.
		super.applyRotations(entity, poseStack, bob, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, BloodWormEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The outer draw's capture and cache flag are saved so a nested call can set its own and
		// the finally block can put them back.
		AnimatedWorldMesh.Capture parentGpuCapture = gpuCapture;
		gpuCapture = null;
		boolean parentShaderBoneCache = useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type and no glow mask,
		// and only when the mesh code reports Iris entity buffers.
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null; the returned entity is given back in the finally block.
		Entity draggingEntity = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick,
					packedLight, packedOverlay, red, green, blue, alpha);
			// Submitted after super returns, so every bone has already been sampled into the
			// capture.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) bufferSource,
						packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = parentGpuCapture;
			useShaderBoneCache = parentShaderBoneCache;
			AnimationGroundSupport.restoreDraw(draggingEntity);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// While capturing, the bone's pose is recorded and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// If the cache cannot draw the bone, GeckoLib's default path draws it instead.
		if (useShaderBoneCache
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green,
						blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// Any other entity gets three zero values.
		if (!(rawEntity instanceof BloodWormEntity entity))
			return new double[3];
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		double s = BloodWormEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The model's own bounds are scaled evenly on all three axes by the visual scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), s, s, s);
	}

	/**
	 * The mask is set only while the callback runs and the previous one is restored afterwards,
	 * even if it throws, so nested passes keep their own mask.
	 */
	public void geckoGlowPass(ResourceLocation mask, Runnable render) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			render.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// While a mask is set, cubes it marks as not visible are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// Custom cube geometry is tried first; the default cube render runs only when it returns
		// false.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
