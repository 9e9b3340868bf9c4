/*
 * Draws the entity through GeckoLib at the size given by DiabolosSizeProcedure, and also serves
 * other code with per-bone world frames and default model bounds. geckoRendererBones rebuilds the
 * render transform chain on a fresh PoseStack: scale, sitting and sleeping adjustments, rotations,
 * and optionally animation evaluation. It then walks the bone tree, recording each bone's position
 * and axis vectors. actuallyRender sets the per-draw fields gpuCapture and useShaderBoneCache,
 * which renderCubesOfBone reads, and restores their previous values afterwards. geckoGlowPass
 * likewise scopes geckoGlowMask, which renderCube and actuallyRender consult.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.lanvirel.entity.layer.DiabolosDecimatorLayer;
import net.lanvirel.entity.model.DiabolosDecimatorModel;
import net.lanvirel.procedures.DiabolosSizeProcedure;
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

public class DiabolosDecimatorRenderer extends GeoEntityRenderer<DiabolosDecimatorEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bones into it instead of drawing their cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first-pass draw that has a render type and no glow mask, and for which
	 * AnimatedWorldMesh.usesIrisEntityBuffers() is true.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw; it disables GPU capture and the shader bone
	 * cache and filters cubes through GlowMaskSupport.
	 */
	private ResourceLocation geckoGlowMask;

	public DiabolosDecimatorRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new DiabolosDecimatorModel());
		this.f_114477_ = 8f;
		this.addRenderLayer(new DiabolosDecimatorLayer(this));
	}

	@Override
	public RenderType getRenderType(DiabolosDecimatorEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, DiabolosDecimatorEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// One factor for both fields keeps the scaling uniform; the superclass reads scaleHeight
		// and scaleWidth.
		float s = (float) DiabolosSizeProcedure.execute(entity);
		this.scaleHeight = s;
		this.scaleWidth = s;
		float previewScale = entity.geckoPreviewScale();
		// Skipped on re-renders so the preview scale is not applied a second time in the same
		// draw; a value of 1.0 skips a no-op scale.
		if (!isReRender && previewScale != 1.0f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(DiabolosDecimatorEntity entityLivingBaseIn) {
		// Returning 0 removes the superclass's death rotation.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof DiabolosDecimatorEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float s = (float) DiabolosSizeProcedure.execute(entity);
		// A non-finite size would make every frame non-finite, so an empty map is returned
		// instead.
		if (!Float.isFinite(s))
			return Map.of();
		stack.m_85841_(s, s, s);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle. If diff exceeds 50 in
		// magnitude (diff² > 2500), a fifth of diff is added back; for example, diff 60 gives a
		// body yaw of headYaw - 48 and a net head yaw of 48.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity ridable) {
			bodyYaw = Mth.m_14189_(partialTick, ridable.f_20884_, ridable.f_20883_);
			float diff = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - diff;
			if (diff * diff > 2500.0F)
				bodyYaw += diff * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float legOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				// The stack is shifted against the bed direction's x and z components by
				// legOffset, so a sleeping entity is moved back along that axis.
				stack.m_252880_(-bedDirection.m_122429_() * legOffset, 0.0F, -bedDirection.m_122431_() * legOffset);
			}
		}
		// The call goes through the override below, so the same visual yaw as the real render is
		// applied; the age argument is the tick count plus the partial tick.
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are evaluated here only when no IK pose has already been evaluated for the
		// entity; otherwise the bones keep their current state.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbSwingAmount = 0;
			if (!shouldSit && entity.m_6084_()) {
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
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 motion = entity.m_20184_();
			// This is the mean of the absolute x and z motion; for example, motion (0.1, 0, -0.05)
			// gives 0.075. The entity counts as walking only if that value reaches the threshold
			// and the swing amount is non-zero.
			float avgHorizMotion = (float) (Math.abs(motion.f_82479_) + Math.abs(motion.f_82481_)) / 2f;
			boolean walking = avgHorizMotion >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<DiabolosDecimatorEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, walking);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState);
		}
		// A small upward lift is applied after the rotations, so it affects the model frame and
		// every bone frame.
		stack.m_252880_(0f, 0.01f, 0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The origin is interpolated between the previous and current positions; the pose-stack
		// positions of bones are added to it as offsets.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, x), Mth.m_14139_(partialTick, entity.f_19791_, y), Mth.m_14139_(partialTick, entity.f_19792_, z));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames with non-finite values are dropped rather than returned.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// In the walk, a null selected set means no hierarchy filter, and a null requested set
		// records every visited bone.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The result is capped at 1024 entries, the model frame included.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// An unmodifiable copy is returned.
		return Map.copyOf(result);
	}

	/**
	 * The recursion stops at 1024 results or beyond depth 128. Push and pop sit in try/finally, so
	 * the stack stays balanced even if a bone transform throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.m_85836_();
		try {
			// These steps apply the GeckoLib bone transform order: move to the bone, go to its
			// pivot, rotate, then scale. The frame is read at the pivot.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Each axis vector is a transformed unit point minus the transformed origin, so it
				// carries the bone's rotation and scale; at size 2 with an unscaled bone, each
				// axis has length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f px = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f py = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f pz = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(px.x - p.x, px.y - p.y, px.z - p.z), new Vec3(py.x - p.x, py.y - p.y, py.z - p.z),
						new Vec3(pz.x - p.x, pz.y - p.y, pz.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing so that children start from the parent's
			// unpivoted space.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	private float ultimateVisualYaw(DiabolosDecimatorEntity entity, float partial, float vanillaYaw) {
		// The yaw is sampled from the entity, which receives the yaw passed in as a fallback
		// input.
		float yaw = entity.ultimateSampleVisualYaw(partial, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(DiabolosDecimatorEntity entity, PoseStack stack, float ageInTicks, float rotationYaw, float partialTicks) {
		super.applyRotations(entity, stack, ageInTicks, ultimateVisualYaw(entity, partialTicks, rotationYaw), partialTicks);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, DiabolosDecimatorEntity animatable, BakedGeoModel model, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// Previous values are saved so that a nested or re-entrant render gets its own state, and
		// the outer call's state is restored in the finally block.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousUseShaderBoneCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null so that only the first pass enters the draw; restoreDraw receives
		// whatever enterDraw returned.
		Entity groundSaved = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			// A GPU mesh is used only on the first pass, with a render type, with no glow mask,
			// and when AnimatedWorldMesh reports itself available.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			// While gpuCapture is set, this pass only samples bone poses through
			// renderCubesOfBone.
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previousCapture;
			this.useShaderBoneCache = previousUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(groundSaved);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// There are three paths: sample into the capture; draw via the shader bone cache when it
		// reports success; otherwise fall back to GeckoLib's per-cube drawing.
		if (this.gpuCapture != null)
			this.gpuCapture.sample(bone, poseStack);
		else if (!this.useShaderBoneCache || !CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof DiabolosDecimatorEntity entity) {
			Level world = entity.m_9236_();
			double x = entity.m_20185_();
			double y = entity.m_20186_();
			double z = entity.m_20189_();
			double scale = DiabolosSizeProcedure.execute(entity);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			// The model's bounds are multiplied by the same size factor on each axis.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Other entity types get three zeros.
		return new double[3];
	}

	/**
	 * The mask applies only for the duration of draw and is restored even if draw throws, so
	 * nested passes each see their own mask.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes that GlowMaskSupport marks as not visible are not drawn.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport drew the cube itself, so GeckoLib's own path is
		// skipped.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
