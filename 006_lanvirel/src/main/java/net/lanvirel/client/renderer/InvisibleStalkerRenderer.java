/*
 * Draws the stalker through GeckoLib at a fixed 1.5 scale and also reports, for other code,
 * world-space frames for its bones and default model bounds. geckoRendererBones rebuilds the
 * render transform chain on a fresh pose stack: scale, yaw, sleep offset, rotations, then
 * animation evaluation unless an IK pose already exists. It then walks the bone tree depth-first,
 * recording each kept bone's pivot and axis vectors. During drawing, actuallyRender sets
 * gpuCapture and useShaderBoneCache for one call and restores them afterwards, and
 * renderCubesOfBone reads them. geckoGlowPass sets geckoGlowMask around a draw callback, which
 * turns off both of those paths and filters cubes in renderCube.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.InvisibleStalkerEntity;
import net.lanvirel.entity.model.InvisibleStalkerModel;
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

public class InvisibleStalkerRenderer extends GeoEntityRenderer<InvisibleStalkerEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only while an actuallyRender call has selected a mesh; it then receives bone
	 * samples instead of vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass.
	 */
	private ResourceLocation geckoGlowMask;
	public InvisibleStalkerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new InvisibleStalkerModel());
		// Inherited field set to zero once; nothing else in this class writes it.
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(InvisibleStalkerEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// While m_20145_ holds, GeckoLib's default type is kept; otherwise the type comes from
		// m_110458_ on m_5478_'s texture, not the texture passed in.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, InvisibleStalkerEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// super.preRender reads scaleHeight and scaleWidth; the 1.5 must match modelScale in
		// geckoRendererBones and geckoRendererDefaultBounds, or reported bones and bounds drift
		// from the drawn model.
		float SCALE = 1.5f;
		scaleHeight = SCALE;
		scaleWidth = SCALE;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass, so re-renders sharing this pose stack are not scaled
		// twice; a scale of 1 skips the multiply.
		if (!isReRender && previewScale != 1.0f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (rawEntity instanceof InvisibleStalkerEntity entity) {
			BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			PoseStack geckoPose = new PoseStack();
			float modelScale = 1.5f;
			if (!Float.isFinite(modelScale)) return Map.of();
			geckoPose.m_85841_(modelScale, modelScale, modelScale);
			// Counts as riding only when the vehicle's shouldRiderSit returns true.
			boolean riding = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
			float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
			float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
			float netHeadYaw = headYaw - bodyYaw;
			if (riding && entity.m_20202_() instanceof LivingEntity living) {
				bodyYaw = Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_);
				// Example: head yaw 100 and vehicle body 0 give 100, clamped to 85, so body 15; 85
				// squared is 7225, above 2500, so body gains 17 to 32 and net head yaw becomes 68.
				float compensated = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
				bodyYaw = headYaw - compensated;
				if (compensated * compensated > 2500f) {
					bodyYaw += compensated * 0.2f;
				}
				netHeadYaw = headYaw - bodyYaw;
			}
			if (entity.m_20089_() == Pose.SLEEPING) {
				// The model shifts against the bed direction's x and z steps by m_20236_ for
				// STANDING less 0.1.
				Direction bed = entity.m_21259_();
				if (bed != null) {
					float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
					geckoPose.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
				}
			}
			applyRotations(entity, geckoPose, entity.f_19797_ + partialTick, bodyYaw, partialTick);
			// Animations run here only when no IK pose has been evaluated; otherwise the bones'
			// current state is read unchanged.
			if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
				float limbSwing = 0.0F;
				float limbSwingAmount = 0.0F;
				if (!riding && entity.m_6084_()) {
					limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
					limbSwing = entity.f_267362_.m_267590_(partialTick);
					// Swing speed triples in this case, and swing amount is capped at 1; riders
					// and entities failing m_6084_ keep both at zero.
					if (entity.m_6162_()) {
						limbSwing *= 3f;
					}
					if (limbSwingAmount > 1F) {
						limbSwingAmount = 1F;
					}
				}
				float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
				Vec3 deltaV = entity.m_20184_();
				// Average of absolute x and z velocity is compared with the threshold; a zero
				// swing amount forces false.
				boolean isCurrentlyInMovement = ((float) (Math.abs(deltaV.f_82479_) + Math.abs(deltaV.f_82481_)) / 2.0f) >= getMotionAnimThreshold(entity) && limbSwingAmount != 0f;
				AnimationState<InvisibleStalkerEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isCurrentlyInMovement);
				animationState.setData(DataTickets.TICK, entity.getTick(entity));
				animationState.setData(DataTickets.ENTITY, entity);
				animationState.setData(DataTickets.ENTITY_MODEL_DATA,
						new EntityModelData(riding, entity.m_6162_(), -netHeadYaw, -headPitch));
				this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
				this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
			}
			// The 0.01 lift affects the model frame and every bone frame.
			geckoPose.m_252880_(0.0F, 0.01F, 0.0F);
			Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
			Vec3 worldOrigin = new Vec3(
					Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
					Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
					Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
			// Stored only when all its values are finite, as with bone frames.
			GeckoRendererBoneFrame groundInstructionFrame = GeckoRendererSources.modelFrame(geckoPose, worldOrigin);
			if (groundInstructionFrame.finite())
				frames.put(GeckoRendererSources.MODEL_FRAME, groundInstructionFrame);
			Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
			// geckoRendererWalk skips bones outside compiledKeep, visiting every bone when it is
			// null; requestedBones separately decides which visited bones get a frame.
			Set<?> compiledKeep = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones,
					GeoBone::getName, GeoBone::getChildBones);
			for (GeoBone topBone : sourceModel.topLevelBones()) {
				// The 1024 cap includes the model frame.
				if (frames.size() >= 1024)
					break;
				geckoRendererWalk(geckoPose, topBone, worldOrigin, frames, 0, requestedBones, compiledKeep);
			}
			return Map.copyOf(frames);
		}
		return Map.of();
	}
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 worldOrigin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requestedBones, Set<?> compiledKeep) {
		// Both limits stop silently: 1024 frames and depth 128.
		if (result.size() >= 1024 || depth > 128) return;
		if (compiledKeep != null && !compiledKeep.contains(bone)) return;
		// The pop in finally restores the parent matrix for siblings even when a transform throws.
		poseStack.m_85836_();
		try {
			// Same order GeckoLib uses before drawing cubes; the frame is taken before
			// translateAwayFromPivotPoint, so its origin is the bone's pivot.
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f pose = poseStack.m_85850_().m_252922_();
				Vector3f origin = pose.transformPosition(new Vector3f());
				// Axes are differences of transformed unit points, so they carry rotation and
				// scale: with only the 1.5 scale, xAxis is (1.5, 0, 0).
				Vector3f xAxis = pose.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f yAxis = pose.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f zAxis = pose.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						worldOrigin.m_82520_(origin.x, origin.y, origin.z),
						new Vec3(xAxis.x - origin.x, xAxis.y - origin.y, xAxis.z - origin.z),
						new Vec3(yAxis.x - origin.x, yAxis.y - origin.y, yAxis.z - origin.z),
						new Vec3(zAxis.x - origin.x, zAxis.y - origin.y, zAxis.z - origin.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children build on the matrix with the pivot undone, as GeckoLib does.
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(poseStack, child, worldOrigin, result, depth + 1, requestedBones, compiledKeep);
			}
		} finally {
			poseStack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, InvisibleStalkerEntity animatable, BakedGeoModel model, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Saved and restored in finally so a nested call does not leave this draw's capture or
		// cache flag behind.
		AnimatedWorldMesh.Capture previousGpuCapture = gpuCapture;
		gpuCapture = null;
		boolean previousBoneCache = useShaderBoneCache;
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; whatever enterDraw returns is handed back to restoreDraw.
		Entity gpuGround = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			// Capture only on the first pass, with a render type, outside a glow pass, and when a
			// mesh backend is available.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation selectedTexture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, selectedTexture, bufferSource, alpha);
				// The flag records whether renderType equals m_110473_ for the selected texture.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(selectedTexture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submitted after super has sampled every bone; bufferSource must be a
			// MultiBufferSource.BufferSource or the cast throws.
			if (gpuCapture != null) gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previousGpuCapture;
			useShaderBoneCache = previousBoneCache;
			AnimationGroundSupport.restoreDraw(gpuGround);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Records the bone transform and draws none of its cubes.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// Falls back to GeckoLib when renderBone returns false.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (rawEntity instanceof InvisibleStalkerEntity entity) {
			// Must equal the 1.5 used in preRender.
			double modelScale = 1.5;
			BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(sourceModel),
					modelScale, modelScale, modelScale);
		}
		// Other entities get zero extents.
		return new double[3];
	}

	/**
	 * Nestable; the previous mask returns even if draw throws.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// In a glow pass, cubes not visible under the mask are skipped; others try
		// CubeGeometrySupport before GeckoLib's default.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
