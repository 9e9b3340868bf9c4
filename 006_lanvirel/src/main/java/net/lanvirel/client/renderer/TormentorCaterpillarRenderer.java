/*
 * Renders the tormentor caterpillar GeckoLib model at a fixed 7x scale, and also gives other code
 * its bone frames in world space and its default model bounds without drawing anything. While
 * actuallyRender runs, it sets up per-draw state: a GPU mesh capture, a shader bone cache flag and
 * a grounding raycast source. renderCubesOfBone reads that state, and a finally block restores the
 * old values so nested or failing draws leave them as they were. geckoGlowPass sets a glow mask
 * for the length of a callback. While the mask is set, both mesh paths are off and renderCube
 * skips cubes the mask hides. geckoRendererBones repeats the scale, rotation and animation steps
 * of a real render on a fresh PoseStack, then walks the bone tree.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorCaterpillarEntity;
import net.lanvirel.entity.model.TormentorCaterpillarModel;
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

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class TormentorCaterpillarRenderer extends GeoEntityRenderer<TormentorCaterpillarEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bone poses into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Scoped to one actuallyRender call; true only for first-pass draws with a render type, no
	 * glow mask, and Iris entity buffers in use.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its callback.
	 */
	private ResourceLocation geckoGlowMask;

	public TormentorCaterpillarRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorCaterpillarModel());
		this.f_114477_ = 3f;
	}

	@Override
	public RenderType getRenderType(TormentorCaterpillarEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorCaterpillarEntity entity, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The same factor 7 is hard-coded in geckoRendererBones and geckoRendererDefaultBounds, so
		// changing it here alone would make reported bone frames and bounds disagree with what is
		// drawn.
		float scale = 7.0f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Re-render passes reuse the already scaled pose stack, so the preview scale is applied
		// only on the first pass to avoid compounding it.
		if (!isReRender && previewScale != 1.0f) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorCaterpillarEntity entityLivingBaseIn) {
		// Returning 0 means GeckoLib applies no death tip-over rotation.
		return 0;
	}

	/**
	 * Caps on how many bone frames are collected and how deep the recursive walk goes, keeping a
	 * deep or cyclic bone tree from overflowing the stack or the map.
	 */
	private static final int GECKO_SOURCE_BONE_LIMIT = 1024;
	private static final int GECKO_SOURCE_DEPTH_LIMIT = 128;

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorCaterpillarEntity entity)) {
			return Map.of();
		}
		// Uses the same baked model the renderer would draw, so the bone names and hierarchy
		// match.
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		float visualScale = 7f;
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		poseStack.m_85841_(visualScale, visualScale, visualScale);
		Map<String, GeckoRendererBoneFrame> output = new LinkedHashMap<>();
		// The yaw handling below mirrors the normal entity render path so frames line up with the
		// drawn model.
		boolean isVehicleSitting = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float bodyHeadDiff = headYaw - bodyYaw;
		if (isVehicleSitting && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// For a seated rider the head-to-body yaw is wrapped and clamped to plus or minus 85
			// degrees. For example, a clamped value of 60 gives 3600 > 2500, so the body yaw is
			// pushed 12 degrees (60 * 0.2) further.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0f, 85.0f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0f) {
				bodyYaw += clamped * 0.2f;
			}
			bodyHeadDiff = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedFacing = entity.m_21259_();
			if (bedFacing != null) {
				float eyeHeight = entity.m_20236_(Pose.STANDING) - 0.1f;
				poseStack.m_252880_(-bedFacing.m_122429_() * eyeHeight, 0.0f, -bedFacing.m_122431_() * eyeHeight);
			}
		}
		// Time passed is age plus partial tick, the same value a real render would use.
		this.applyRotations(entity, poseStack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are evaluated here only when no IK pose has been evaluated for the entity;
		// otherwise the bones keep their current pose.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0f;
			float limbSwingAmount = 0.0f;
			if (!isVehicleSitting && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3f;
				}
				// The swing amount is capped at 1.
				if (limbSwingAmount > 1f) {
					limbSwingAmount = 1f;
				}
			}
			float netHeadYaw = -bodyHeadDiff;
			float renderTick = partialTick;
			float headPitch = Mth.m_14179_(renderTick, entity.f_19860_, entity.m_146909_());
			float motionThreshold = this.getMotionAnimThreshold(entity);

			Vec3 velocity = entity.m_20184_();
			// Average of absolute X and Z speed; for example, velocity (0.1, y, -0.05) gives (0.1
			// + 0.05) / 2 = 0.075, which is then compared with the motion threshold.
			float horizontalMotion = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f;
			boolean isMoving = horizontalMotion >= motionThreshold && limbSwingAmount != 0;

			AnimationState<TormentorCaterpillarEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, renderTick, isMoving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(isVehicleSitting, entity.m_6162_(), netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
		}
		poseStack.m_252880_(0, 0.01f, 0);
		// Interpolated position between last tick and this tick; every bone origin is offset by it
		// to land in world space.
		Vec3 worldOrigin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
		);
		// The model root frame is stored under GeckoRendererSources.MODEL_FRAME, and only if all
		// of its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, worldOrigin);
		if (modelFrame.finite()) {
			output.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Narrows the walk to the bones needed to reach the requested names, so untouched branches
		// are not visited.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(),
				requested,
				GeoBone::getName,
				GeoBone::getChildBones
		);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (output.size() >= GECKO_SOURCE_BONE_LIMIT) {
				break;
			}
			geckoRendererWalk(poseStack, root, worldOrigin, output, 0, requested, selected);
		}
		// Returns an immutable copy; the insertion order of the LinkedHashMap is kept.
		return Map.copyOf(output);
	}

	private static void geckoRendererWalk(
			PoseStack poseStack,
			GeoBone bone,
			Vec3 worldOrigin,
			Map<String, GeckoRendererBoneFrame> output,
			int depth,
			Set<String> requestedBones,
			Set<?> selectedBones
	) {
		// A null selectedBones means no filtering; a bone outside the selection prunes its whole
		// subtree.
		if (output.size() >= GECKO_SOURCE_BONE_LIMIT || depth > GECKO_SOURCE_DEPTH_LIMIT || selectedBones != null && !selectedBones.contains(bone)) {
			return;
		}
		// Push and pop wrap the bone in try/finally so the shared pose stack stays balanced even
		// if a transform throws.
		poseStack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			// A null requestedBones records every visited bone; otherwise ancestors are still
			// walked but only requested names are stored.
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				var matrix = poseStack.m_85850_().m_252922_();
				org.joml.Vector3f origin = matrix.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f xAxis = matrix.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f yAxis = matrix.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f zAxis = matrix.transformPosition(new org.joml.Vector3f(0, 0, 1));
				// Axis vectors are the transformed unit points minus the origin, so they carry the
				// bone's rotation and scale but not its translation.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						worldOrigin.m_82520_(origin.x, origin.y, origin.z),
						new Vec3(xAxis.x - origin.x, xAxis.y - origin.y, xAxis.z - origin.z),
						new Vec3(yAxis.x - origin.x, yAxis.y - origin.y, yAxis.z - origin.z),
						new Vec3(zAxis.x - origin.x, zAxis.y - origin.y, zAxis.z - origin.z)
				);
				if (frame.finite()) {
					output.put(bone.getName(), frame);
				}
			}
			// Undoing the pivot offset before recursing means children start from this bone's
			// transform, matching GeckoLib's own recursive render.
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (output.size() >= GECKO_SOURCE_BONE_LIMIT) {
					break;
				}
				geckoRendererWalk(poseStack, child, worldOrigin, output, depth + 1, requestedBones, selectedBones);
			}
		} finally {
			poseStack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorCaterpillarEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Previous values are saved and restored in finally, so a nested draw cannot clobber the
		// outer draw's capture or cache flag.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null; the value returned here is handed back to restoreDraw in
		// finally.
		final Entity groundingRaycastSource = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			// The mesh capture path is only tried on a first pass with a render type and no glow
			// mask.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null) this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// The super call only sampled bone poses into the capture; this submit emits the mesh.
			// The capture path expects bufferSource to be a MultiBufferSource.BufferSource.
			if (this.gpuCapture != null) this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(groundingRaycastSource);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Tried in order: mesh capture sampling, then the shader bone cache when it reports
		// success, then GeckoLib's default per-cube drawing.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
		} else if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			// already drawn through the shader bone cache
		} else {
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof TormentorCaterpillarEntity entity)) {
			// A non-caterpillar entity gets a zero-filled array of length 3.
			return new double[3];
		}
		double visualScale = 7.0;
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model-space bounds are scaled by 7 on each axis, the same factor used for drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(sourceModel), visualScale, visualScale, visualScale);
	}

	public void geckoGlowPass(ResourceLocation mask, Runnable render) {
		// The old mask is restored in finally, so glow passes can nest and a throwing callback
		// does not leave the mask set.
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			render.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible under the mask are
		// skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
		// A true result means CubeGeometrySupport already drew the cube, so the default drawing is
		// skipped.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
