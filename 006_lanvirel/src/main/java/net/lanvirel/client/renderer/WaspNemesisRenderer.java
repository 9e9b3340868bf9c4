/*
 * Draws the wasp entity through GeckoLib and also answers two outside queries: world-space frames
 * for named bones, and default model bounds. The draw path and the bone query both scale by the
 * value from WaspNemesisEntityVisualScaleProcedure, so frames and bounds follow the drawn size.
 * During actuallyRender, the fields gpuCapture and useShaderBoneCache decide how renderCubesOfBone
 * emits each bone: sampled into an animated mesh, drawn through the shader bone cache, or drawn
 * normally. geckoGlowPass sets geckoGlowMask around a caller's draw, so renderCube drops cubes
 * hidden under that mask; a set mask also turns off both alternate bone paths.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.WaspNemesisEntity;
import net.lanvirel.entity.model.WaspNemesisModel;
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
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class WaspNemesisRenderer extends GeoEntityRenderer<WaspNemesisEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, bones are sampled
	 * into it rather than drawn, and it is submitted once the normal render pass returns.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set per draw in actuallyRender and restored afterwards; renderCubesOfBone tries the shader
	 * bone cache only while this is true.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw; it both filters cubes and disables the mesh
	 * and shader-cache paths.
	 */
	private ResourceLocation geckoGlowMask;

	public WaspNemesisRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new WaspNemesisModel());
		this.f_114477_ = 2.3F;
	}

	@Override
	public RenderType getRenderType(WaspNemesisEntity animatable, net.minecraft.resources.ResourceLocation texture, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, WaspNemesisEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float scale = (float) net.lanvirel.procedures.WaspNemesisEntityVisualScaleProcedure.execute(entity);
		scaleHeight = scale;
		scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(WaspNemesisEntity entityLivingBaseIn) {
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof WaspNemesisEntity entity))
			return Map.of();
		software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float) net.lanvirel.procedures.WaspNemesisEntityVisualScaleProcedure.execute(entity);
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		float limbSwing = 0.0F;
		float limbSwingAmount = 0.0F;
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head turn is clamped
		// to ±85. Example: head 100, vehicle 0 gives a delta of 85, so body 15; since 85² exceeds
		// 2500, body becomes 15 + 17 = 32 and netHeadYaw becomes 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float limit = 85.0F;
			float clampedDelta = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -limit, limit);
			bodyYaw = headYaw - clampedDelta;
			if (clampedDelta * clampedDelta > 2500.0F)
				bodyYaw += clampedDelta * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction direction = entity.m_21259_();
			// Sleeping shifts the model by eye height minus 0.1, against the x and z steps of the
			// returned direction.
			if (direction != null) {
				float eyePos = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-direction.m_122429_() * eyePos, 0.0F, -direction.m_122431_() * eyePos);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animation is advanced here only when no IK pose has been evaluated; otherwise the bones
		// keep their existing state.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3F;
				}
				// Caps the swing amount at 1 so animation blending never overshoots.
				if (limbSwingAmount > 1F) {
					limbSwingAmount = 1F;
				}
			}
			float partialTicks = partialTick;
			float headPitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
			Vec3 deltaMovement = entity.m_20184_();
			// Averages absolute x and z motion. For example, (0.2, 0.1) gives 0.15, and isMoving
			// also needs a nonzero swing amount.
			float velocity = (float) (Math.abs(deltaMovement.f_82479_) + Math.abs(deltaMovement.f_82481_)) / 2;
			boolean isMoving = velocity >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<WaspNemesisEntity> state = new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Yaw and pitch are passed negated to the model data.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// The same small vertical lift is applied before bones are read, so every frame sits 0.01
		// above the rotated base.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone positions are measured from this interpolated world position, so frames land
		// between ticks smoothly.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Computed once here and passed down, so the walk can prune subtrees that hold no
		// requested bone.
		Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			// Caps the map at 1024 frames across all roots; the walk checks the same cap.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The LinkedHashMap order is the model frame first, then bones depth-first, but callers
		// get an immutable copy.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Stop at 1024 frames or a depth of 128, and skip bones outside the selected hierarchy
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The push is matched by the pop in finally, so the shared stack stays balanced on early
		// return or exception.
		stack.m_85836_();
		try {
			// Bone transforms follow GeckoLib's order: move to the bone, to its pivot, rotate,
			// scale.
			software.bernie.geckolib.util.RenderUtils.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every bone visited.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.m_85850_().m_252922_();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				// Axes are transformed unit points minus the transformed origin, so they carry
				// rotation and scale; the position is offset from the world origin.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Leaving the pivot before recursing gives children their parent's space without the
			// pivot offset.
			software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, WaspNemesisEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null, so only the main pass enters ground support.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// A mesh capture is tried only on the main pass, with a render type and no glow mask.
			// The capture flag records whether the type equals the one built from the entity's
			// texture.
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				net.minecraft.resources.ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (gpuCapture != null)
				gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof WaspNemesisEntity entity) {
			entity.m_9236_();
			entity.m_20185_();
			entity.m_20186_();
			entity.m_20189_();
			double scale = net.lanvirel.procedures.WaspNemesisEntityVisualScaleProcedure.execute(entity);
			software.bernie.geckolib.cache.object.BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		return new double[3];
	}

	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		// Restores the prior mask afterwards, so passes may nest and an exception from draw cannot
		// leave a mask set.
		net.minecraft.resources.ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(com.mojang.blaze3d.vertex.PoseStack matrixStack, software.bernie.geckolib.cache.object.GeoCube cube, com.mojang.blaze3d.vertex.VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(matrixStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
