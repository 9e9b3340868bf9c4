/*
 * Draws the soldier entity through GeckoLib at a fixed scale of six, and answers two outside
 * queries: the world-space frames of model bones and the model's default bounds. Bone frames are
 * built away from the screen, on a fresh PoseStack, by replaying body rotation, optional animation
 * evaluation and each bone's transform chain, then sampling the bone's origin and axes. During a
 * draw, actuallyRender sets per-draw state (a mesh capture, a shader bone cache flag and ground
 * support) that renderCubesOfBone reads, and restores the earlier values afterwards. geckoGlowPass
 * sets a glow mask for the length of one draw callback; the mask turns off the capture and cache
 * paths and filters cubes.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TermiteTunnelerSoldierEntity;
import net.lanvirel.entity.model.TermiteTunnelerSoldierModel;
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

public class TermiteTunnelerSoldierRenderer extends GeoEntityRenderer<TermiteTunnelerSoldierEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, bones are sampled
	 * into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its callback.
	 */
	private ResourceLocation geckoGlowMask;

	public TermiteTunnelerSoldierRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TermiteTunnelerSoldierModel());
		f_114477_ = 1f;
	}

	@Override
	public RenderType getRenderType(TermiteTunnelerSoldierEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the parent's render type is kept; otherwise a type is built by
		// m_110458_ from this renderer's texture for the entity.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110458_(this.m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, TermiteTunnelerSoldierEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The same constant 6 is used in geckoRendererBones and geckoRendererDefaultBounds, so
		// bone frames and bounds match what is drawn only while all three agree.
		float scale = 6;
		scaleHeight = scale;
		scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on a first pass, and only when it differs from 1.
		if (!isReRender && previewScale != 1f) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TermiteTunnelerSoldierEntity entityLivingBaseIn) {
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TermiteTunnelerSoldierEntity entity)) {
			return Map.of();
		}
		var sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		var stack = new PoseStack();
		float visualScale = 6;
		// With the constant 6 this check always passes; it keeps a non-finite scale from producing
		// a map of bad frames.
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body yaw comes from the vehicle and the head offset is
		// wrapped and clamped to ±85 degrees. Past 50 degrees (2500 is 50 squared), the body turns
		// a further fifth of the offset. Example: head 100, vehicle body 0 gives offset 85, body
		// 15, then body 32 and net head yaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float limitedHeadYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - limitedHeadYaw;
			if (limitedHeadYaw * limitedHeadYaw > 2500.0F) {
				bodyYaw += limitedHeadYaw * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// While sleeping beside a bed, the model is shifted against the bed direction by
				// the standing value minus 0.1.
				float inset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * inset, 0.0F, -bed.m_122431_() * inset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// When GeckoRendererSources reports an evaluated IK pose, animations are not run here, so
		// the bones keep the pose already set.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbSwingAmount = 0;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3f;
				}
				// Swing amount is capped at 1; for entities where m_6162_ is true, the swing phase
				// is tripled first.
				limbSwingAmount = Math.min(1, limbSwingAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means that the mean of the absolute x and z velocities reaches the threshold
			// and the swing amount is non-zero. For example, velocities 0.1 and -0.05 give 0.075.
			boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2 >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
			var animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
		}
		stack.m_252880_((float) 0, (float) 0.01, (float) 0);
		var bones = new LinkedHashMap<String, GeckoRendererBoneFrame>();
		// Frames are computed relative to the pose stack, then offset by this interpolated entity
		// position to give world coordinates.
		var origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		var modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		var requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		// A null selection lets the walk visit every bone; a null request set records every bone
		// it visits.
		var selectedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			// Together with the check inside the walk, this caps the result at 1024 entries, the
			// model frame included.
			if (bones.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, bone, origin, bones, 0, requestedBones, selectedBones);
		}
		// Map.copyOf returns an unmodifiable map and does not keep the LinkedHashMap's insertion
		// order.
		return Map.copyOf(bones);
	}

	/**
	 * Recursion stops at depth 128, at 1024 entries, or at bones outside a non-null selection. The
	 * push and the pop in finally keep the stack balanced even if a transform throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requestedBones, Set<GeoBone> selectedBones) {
		if (result.size() >= 1024 || depth > 128 || selectedBones != null && !selectedBones.contains(bone)) {
			return;
		}
		stack.m_85836_();
		try {
			// Translate, pivot, rotate and scale come in this order, and sampling happens before
			// moving away from the pivot, so each frame's origin is the bone pivot.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f matrix = stack.m_85850_().m_252922_();
				// The axes are differences of transformed unit points, so they carry scale. With
				// only the visual scale 6, an unscaled bone's axes each have length 6.
				Vector3f p = matrix.transformPosition(new Vector3f());
				Vector3f x = matrix.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = matrix.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = matrix.transformPosition(new Vector3f(0, 0, 1));
				var frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x(), p.y(), p.z()), new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()), new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()), new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				// A non-finite frame is dropped, but its children are still walked.
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					break;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requestedBones, selectedBones);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, TermiteTunnelerSoldierEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The previous values are kept so that a nested or re-render call finds the outer draw's
		// state again in finally.
		var previous = gpuCapture;
		gpuCapture = null;
		var previousShaderCache = useShaderBoneCache;
		// The cache path is allowed only on a first pass with a render type, no glow mask, and
		// Iris entity buffers in use.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes enter with null instead of the entity.
		var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
		if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
			var texture = this.m_5478_(entity);
			var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
			if (mesh != null) {
				// The flag records whether the type equals the m_110473_ type for this texture.
				gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
		}
		super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
		// The parent render has already sampled every bone into the capture through
		// renderCubesOfBone. Submitting requires that the buffers be a BufferSource, or the cast
		// throws.
		if (gpuCapture != null) {
			gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		}
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Returning here also skips renderCube for this bone's cubes.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// CubeGeometrySupport returning false falls through to the parent's normal cube drawing.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof TermiteTunnelerSoldierEntity entity)) {
			// Other entity types get a zero-filled array of three values.
			return new double[3];
		}
		double scale = 6;
		var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored in finally, so nested glow passes and throwing callbacks
		// leave the outer mask in place.
		var before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
		// skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		// When CubeGeometrySupport reports that it drew the cube, the parent's cube drawing is
		// skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
