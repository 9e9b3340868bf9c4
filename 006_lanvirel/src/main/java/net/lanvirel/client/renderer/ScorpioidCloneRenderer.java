/*
 * Draws the scorpioid clone through GeckoLib at a fixed 0.8 scale, and also computes per-bone
 * world-space frames and default model bounds without drawing anything. For a first-pass draw,
 * actuallyRender may install a capture. renderCubesOfBone then samples each bone's pose into it
 * instead of emitting vertices, and the capture is submitted once the parent's bone walk ends.
 * geckoGlowPass sets a mask that turns off both GPU paths and filters cubes in renderCube. All
 * three fields are per-renderer state that is saved and restored around each draw or pass.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.ScorpioidCloneEntity;
import net.lanvirel.entity.model.ScorpioidCloneModel;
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

public class ScorpioidCloneRenderer extends GeoEntityRenderer<ScorpioidCloneEntity> implements
		GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Set only during a first-pass draw in actuallyRender; while non-null, renderCubesOfBone
	 * samples bone poses into it rather than writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True for the current draw only when it is a first pass with a render type, no glow mask, and
	 * AnimatedWorldMesh.usesIrisEntityBuffers(); it lets renderCubesOfBone try
	 * CubeGeometrySupport.renderBone first.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass; it disables both GPU paths and filters cubes through
	 * GlowMaskSupport.
	 */
	private ResourceLocation geckoGlowMask;

	public ScorpioidCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScorpioidCloneModel());
		this.f_114477_ = 0.5f;
	}

	@Override
	public RenderType getRenderType(ScorpioidCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_() is false, RenderType.m_110473_ is built from the texture, the same type
		// actuallyRender compares against when building a capture.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110473_(this.m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, ScorpioidCloneEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 0.8f;
		// Reset to 0.8 on every call, the same factor used by geckoRendererBones and
		// geckoRendererDefaultBounds.
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is multiplied onto the pose only on the first pass and only when it
		// differs from 1.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(ScorpioidCloneEntity entityLivingBaseIn) {
		return 0.0F;
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(
			net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof ScorpioidCloneEntity entity))
			return java.util.Map.of();

		// Works on a fresh PoseStack rather than the render one, so the result depends only on
		// entity state and partialTick.
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 0.8F;
		if (!Float.isFinite(visualScale))return java.util.Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle, body yaw comes from the vehicle and the head stays within 85
		// degrees of it; past 50 degrees (2500 = 50 squared) the body turns a further fifth toward
		// the head. E.g. clamped 80 with headYaw 100 gives bodyYaw 20, plus 16 because 6400 >
		// 2500, so bodyYaw is 36 and netHeadYaw 64.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// When the pose is SLEEPING and m_21259_ gives a direction, the model shifts against that
		// direction's x and z steps by m_20236_(STANDING) minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();

			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
			}
		}

		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animation is evaluated here only when no IK pose has been evaluated for the entity;
		// otherwise the bones keep their current pose.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)){
			float limbSwing = 0, limbAmount = 0;
			// Both limb values stay 0 while sitting or when m_6084_() is false; swing is tripled
			// for m_6162_() and amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) limbSwing *= 3;
				if (limbAmount > 1F) limbAmount = 1F;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			var vel = entity.m_20184_();

			boolean shouldSitLocal = shouldSit;
			// Counts as moving when the mean of |x| and |z| velocity reaches the threshold and the
			// limb amount is nonzero; e.g. x 0.1 and z 0.05 give 0.075.
			boolean moving = (float)(Math.abs(vel.f_82479_) + Math.abs(vel.f_82481_)) / 2f >= this.getMotionAnimThreshold(entity) && limbAmount != 0;
			AnimationState<ScorpioidCloneEntity> animationState = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			long instanceId = this.getInstanceId(entity);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSitLocal, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
			this.getGeoModel().handleAnimations(entity, instanceId, animationState);

		}

		// Applied after rotations and animation, so every recorded frame, the model frame
		// included, sits 0.01 higher.
		stack.m_252880_(0, 0.01F, 0);

		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position; every frame position is offset from it.
		Vec3 origin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));

		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);

		// The walk visits only bones in this selected hierarchy, and requested then decides which
		// visited bones are recorded.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
			sourceModel.topLevelBones(),
			requested,
			GeoBone::getName,
			GeoBone::getChildBones);

		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-entry cap is checked before each root as well as inside the walk.
			if (result.size() >= 1024)break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	/**
	 * Depth-first walk in which each bone applies GeckoLib's translate, pivot, rotate and scale
	 * steps, so children inherit the transform. The stack is popped in finally, keeping pushes and
	 * pops balanced even when a step throws.
	 */
	private static void geckoRendererWalk(
		PoseStack stack,
		GeoBone bone,
		Vec3 origin,
		java.util.Map<String, GeckoRendererBoneFrame> result,
		int depth,
		java.util.Set<String> requested,
		java.util.Set<?> selected){
			// Caps on collected bones and hierarchy depth
			if (result.size() >= 1024 || depth > 128)return;
			// A null selected lets every bone through; a null requested records every visited
			// bone.
			if (selected != null && !selected.contains(bone))return;
			stack.m_85836_();

			try{
				software.bernie.geckolib.util.RenderUtils.translateMatrixToBone(stack, bone);
				software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(stack, bone);
				software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundBone(stack, bone);
				software.bernie.geckolib.util.RenderUtils.scaleMatrixForBone(stack, bone);
				if(requested == null || requested.contains(bone.getName())){
					Matrix4f m = stack.m_85850_().m_252922_();

					// The axes are the images of the unit x, y and z points minus the image of the
					// origin, so they carry the bone's rotation and scale; the position is p added
					// to origin.
					Vector3f p = m.transformPosition(new Vector3f());
					Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
					Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
					Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
					GeckoRendererBoneFrame frame =new GeckoRendererBoneFrame(origin.m_82520_( p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
					if (frame.finite()){
						result.put(bone.getName(), frame);
					}
				}
				// The pivot offset is undone before descending, while the bone's rotation and
				// scale stay on the stack for its children.
				software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(stack, bone);
				for (GeoBone child : bone.getChildBones()){
					if (result.size() >= 1024)return;
					geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
				}

			}finally{
				stack.m_85849_();
			}
	}

	@Override
	public void actuallyRender(PoseStack stack, ScorpioidCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Saving here and restoring in finally means a nested draw by this renderer leaves the
		// outer draw's state intact.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				// select may return null, in which case no capture is made and the normal vertex
				// path runs.
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// The flag records whether type equals the type getRenderType builds when
				// m_20145_() is false.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (gpuCapture != null) {
				// Submitted once super has walked every bone into the capture; this cast requires
				// buffers to be a MultiBufferSource.BufferSource.
				gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, red, green, blue, alpha);
			}
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Capture sampling comes first and emits no cubes. Next the shader bone cache is tried,
		// which counts only when renderBone returns true. Otherwise the parent draws.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// Entities that are not clones get three zeros.
		if (!(raw instanceof ScorpioidCloneEntity entity))
			return new double[3];
		double scale = 0.8;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model bounds are scaled uniformly by the same 0.8 as preRender.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Sets texture as the glow mask only while draw runs, then restores the earlier mask, null
	 * included, even if draw throws, so nested passes unwind in order.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// While a mask is set, cubes that GlowMaskSupport reports as not visible are dropped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// A true result means CubeGeometrySupport already drew the cube; otherwise the parent
		// emits it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
