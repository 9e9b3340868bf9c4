/*
 * Draws the laser entity through GeckoLib and also serves per-bone world frames and default model
 * bounds to other code through the two source interfaces. geckoRendererBones uses its own pose
 * stack and re-runs the animation, unless an IK pose is already evaluated, so bone frames can be
 * read outside a normal draw. During drawing, three fields (gpuCapture, useShaderBoneCache,
 * geckoGlowMask) select how cubes are emitted: sampled into a GPU mesh capture, drawn through a
 * shader bone cache, or filtered by a glow mask. Each field is saved and restored around its
 * scope, so nested re-renders and glow passes leave the outer draw's mode intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorLaserEntity;
import net.lanvirel.entity.model.TormentorLaserModel;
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

public class TormentorLaserRenderer extends GeoEntityRenderer<TormentorLaserEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside a non-re-render actuallyRender that selected a mesh; while set,
	 * renderCubesOfBone samples bone poses into it instead of drawing, and it is submitted once
	 * the superclass draw returns.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only inside an actuallyRender that is not a re-render, has a render type, has no glow
	 * mask, and for which usesIrisEntityBuffers reports true.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its callback; it blocks mesh capture and the shader
	 * bone cache and makes renderCube skip cubes the mask hides.
	 */
	private ResourceLocation geckoGlowMask;

	public TormentorLaserRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorLaserModel());
		this.f_114477_ = 0.5F;
	}

	@Override
	public RenderType getRenderType(TormentorLaserEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110458_(this.m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorLaserEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Scale is fixed at 1, so the superclass width and height scale fields are reset to 1
		// before every render.
		float scaleFactor = 1F;
		this.scaleHeight = scaleFactor;
		this.scaleWidth = scaleFactor;
		float previewScale = entity.geckoPreviewScale();
		// Applied only outside re-renders, so each frame gets the preview scale once; a value of
		// exactly 1 skips the call.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Builds an insertion-ordered map from bone name to world-space frame, with the model frame
	 * first, and returns an unmodifiable copy; any other entity type gets an empty map.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorLaserEntity entity)) {
			return Map.of();
		}
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		float scaleFactor = 1F;
		if (!Float.isFinite(scaleFactor)) {
			return Map.of();
		}
		poseStack.m_85841_(scaleFactor, scaleFactor, scaleFactor);

		boolean isSitting = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headRot - bodyRot;
		if (isSitting && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyRot = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Example: with clampedHeadYaw 70, bodyRot becomes headRot minus 70; 70 squared is
			// 4900, above 2500, so bodyRot gains 14 and netHeadYaw ends at 56.
			float clampedHeadYaw = Mth.m_14036_(Mth.m_14177_(headRot - bodyRot), -85.0F, 85.0F);
			bodyRot = headRot - clampedHeadYaw;
			if (clampedHeadYaw * clampedHeadYaw > 2500.0F)
				bodyRot += clampedHeadYaw * 0.2F;
			netHeadYaw = headRot - bodyRot;
		}

		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction direction = entity.m_21259_();
			if (direction != null) {
				float eyePos = entity.m_20236_(Pose.STANDING) - 0.1F;
				poseStack.m_252880_(-direction.m_122429_() * eyePos, 0.0F, -direction.m_122431_() * eyePos);
			}
		}
		// Includes the partial tick so rotations applied from age move smoothly between ticks.
		float ageInTicks = entity.f_19797_ + partialTick;

		applyRotations(entity, poseStack, ageInTicks, bodyRot, partialTick);
		// When an IK pose has already been evaluated for this entity, animation is not re-run, so
		// those bone transforms are read as they stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbAmount = 0;
			if (!isSitting && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3f;
				}

				// limbAmount is capped at 1 before it feeds the animation state and the moving
				// test.
				if (limbAmount > 1F) {
					limbAmount = 1F;
				}
			}

			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 motion = entity.m_20184_();
			// Moving needs the mean of the two absolute motion components to reach the threshold
			// and a nonzero limbAmount; 0.1 and 0.3 give a mean of 0.2.
			boolean moving = (float) (Math.abs(motion.f_82479_) + Math.abs(motion.f_82481_)) / 2f >= this.getMotionAnimThreshold(entity) && limbAmount != 0;

			AnimationState<TormentorLaserEntity> geckoAnimationState = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
			geckoAnimationState.setData(DataTickets.TICK, entity.getTick(entity));
			geckoAnimationState.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			geckoAnimationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(isSitting, entity.m_6162_(), -netHeadYaw, -headPitch));
			// Extra state data is added before handleAnimations, so controllers can read it during
			// that call.
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), geckoAnimationState::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), geckoAnimationState);
		}

		// This small lift is applied after animation and before any frame is read, so every
		// reported frame includes it.
		poseStack.m_252880_(0.0f, 0.01f, 0.0f);
		Map<String, GeckoRendererBoneFrame> bones = new LinkedHashMap<>();
		// Bone origins are offsets in model space and are added to this interpolated entity
		// position to give world positions.
		Vec3 worldOrigin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, worldOrigin);
		// A frame holding any non-finite value is dropped, not stored.
		if (modelFrame.finite()) {
			bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selectedHierarchy = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : model.topLevelBones()) {
			// The map is capped at 1024 frames in total, including the model frame; the walk
			// checks the same cap.
			if (bones.size() >= 1024) {
				break;
			}
			geckoRendererWalk(poseStack, bone, worldOrigin, bones, 0, requested, selectedHierarchy);
		}
		return Map.copyOf(bones);
	}

	/**
	 * Depth-first walk that applies each bone's transforms on top of its parent's, records a frame
	 * for requested bones, then recurses into children; it stops beyond depth 128 or once 1024
	 * frames exist.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 worldOrigin, Map<String, GeckoRendererBoneFrame> bones, int depth, Set<String> requested, Set<?> selectedHierarchy) {
		if (bones.size() >= 1024 || depth > 128) {
			return;
		}
		// A null hierarchy means no pruning; otherwise bones outside it are skipped along with
		// their whole subtree.
		if (selectedHierarchy != null && !selectedHierarchy.contains(bone)) {
			return;
		}
		// Pushed here and popped in finally, so the stack stays balanced on early cap returns or
		// exceptions, and siblings never inherit each other's transforms.
		poseStack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			// A null request set records every bone visited.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f pose = poseStack.m_85850_().m_252922_();
				// Axes are the transformed unit endpoints minus the origin, so they carry rotation
				// and scale but no translation; a bone scaled by 2 yields axes of length 2.
				Vector3f origin = pose.transformPosition(new Vector3f());

				Vector3f xEnd = pose.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f yEnd = pose.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f zEnd = pose.transformPosition(new Vector3f(0f, 0f, 1f));

				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(worldOrigin.m_82520_(origin.x, origin.y, origin.z), new Vec3(xEnd.x - origin.x, xEnd.y - origin.y, xEnd.z - origin.z), new Vec3(yEnd.x - origin.x, yEnd.y - origin.y, yEnd.z - origin.z), new Vec3(zEnd.x - origin.x, zEnd.y - origin.y, zEnd.z - origin.z));
				if (frame.finite()) {
					bones.put(bone.getName(), frame);
				}
			}
			// Moved off the pivot before children are walked, because child transforms expect the
			// parent's frame, not its pivot.
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (bones.size() >= 1024) {
					return;
				}
				geckoRendererWalk(poseStack, child, worldOrigin, bones, depth + 1, requested, selectedHierarchy);
			}
		} finally {
			poseStack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorLaserEntity entity, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Outer values are kept because re-render passes can call this method again while an outer
		// draw is still running.
		AnimatedWorldMesh.Capture parentCapture = gpuCapture;
		gpuCapture = null;
		boolean parentUseShaderBoneCache = useShaderBoneCache;
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity groundContext = AnimationGroundSupport.enterDraw(isReRender ? null : entity);
		try {
			// Mesh capture is only tried on the first pass, with a render type and no glow mask
			// active.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh worldMesh = AnimatedWorldMesh.select(model, entity, renderType, texture, bufferSource, alpha);
				if (worldMesh != null) {
					gpuCapture = new AnimatedWorldMesh.Capture(worldMesh, renderType == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(poseStack, entity, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (gpuCapture != null) {
				// Submitted after the superclass draw, so every bone has been sampled first.
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
			}
		} finally {
			gpuCapture = parentCapture;
			useShaderBoneCache = parentUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(groundContext);
		}
	}

	/**
	 * Precedence: an active capture samples the bone; otherwise the shader bone cache is tried
	 * when enabled, and the normal cube path runs if it is disabled or returns false.
	 */
	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
		} else if (!useShaderBoneCache || !CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof TormentorLaserEntity entity)) {
			return new double[3];
		}
		double scale = 1.0;
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Sets the mask only while drawLayers runs and restores the previous mask even if it throws,
	 * so nested passes unwind correctly.
	 */
	public void geckoGlowPass(ResourceLocation glowTexture, Runnable drawLayers) {
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = glowTexture;
			drawLayers.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		ResourceLocation mask = this.geckoGlowMask;
		// Cubes the mask reports as not visible draw nothing in this pass.
		if (mask != null && !GlowMaskSupport.visible(cube, mask)) {
			return;
		}
		// CubeGeometrySupport is tried first, and the superclass draws the cube only when it
		// returns false.
		if (!CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		}
	}
}
