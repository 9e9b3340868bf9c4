/*
 * Renders the spider chaser hallucination entity through GeckoLib, sizing it uniformly from
 * ChaserScaleProcedure and also answering bone and bounds queries outside a normal draw.
 * geckoRendererBones replays the draw's yaw, sleep offset, rotations and animation state on a
 * fresh PoseStack, then walks the bone tree to record world-space frames for requested bones.
 * During a real draw, actuallyRender decides per pass whether bones are sampled into an
 * AnimatedWorldMesh capture, drawn through a shader bone cache, or drawn cube by cube. The fields
 * gpuCapture, useShaderBoneCache and geckoGlowMask hold that per-pass choice and are always
 * restored in finally blocks, so nested or re-rendered passes see their caller's state again.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.SpiderChaserHallucinationEntity;
import net.lanvirel.entity.model.SpiderChaserHallucinationModel;
import net.lanvirel.procedures.ChaserScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SpiderChaserHallucinationRenderer extends GeoEntityRenderer<SpiderChaserHallucinationEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public SpiderChaserHallucinationRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderChaserHallucinationModel());
		this.f_114477_ = 0.5f;
	}

	@Override
	public RenderType getRenderType(SpiderChaserHallucinationEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the base type is kept; otherwise a type built by m_110473_ from
		// this entity's texture is used.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderChaserHallucinationEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// The same value feeds both height and width, so the base renderer scales the model
		// uniformly.
		float scale = (float) ChaserScaleProcedure.execute(entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Preview scaling only on the first pass, so re-renders that reuse this pose stack do not
		// compound it; a value of exactly 1 needs no call.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderChaserHallucinationEntity entityLivingBaseIn) {
		// Zero removes any death tilt, so the body stays upright while dying.
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types have no frames here, so an empty map is returned rather than null.
		if (!(rawEntity instanceof SpiderChaserHallucinationEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float) ChaserScaleProcedure.execute(entity);
		// A NaN or infinite scale would poison every matrix below, so the query yields nothing.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle the body yaw follows the vehicle and the head may turn at
		// most 85 degrees from it. Example: head 100, vehicle 0 gives clamped 85; 85 squared is
		// 7225, above 2500 (50 squared), so body becomes 15 + 17 = 32 and netHeadYaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity ridable) {
			bodyYaw = Mth.m_14189_(partialTick, ridable.f_20884_, ridable.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// A sleeping entity is shifted against the bed direction by the value m_20236_
				// gives for the standing pose, less 0.1.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animation is evaluated here only when no IK pose has been evaluated for the entity yet,
		// so an existing pose is not overwritten.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit || !entity.m_20159_()) {
				if (entity.m_6084_()) {
					limbAmount = entity.f_267362_.m_267711_(partialTick);
					limbSwing = entity.f_267362_.m_267590_(partialTick);
					if (entity.m_6162_())
						limbSwing *= 3.0F;
					// Limb amount is capped at 1 so animation speed scaling cannot exceed full
					// strength.
					if (limbAmount > 1.0F)
						limbAmount = 1.0F;
				}
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
			// Moving requires the mean absolute horizontal velocity to reach the threshold and a
			// nonzero limb amount; velocity (0.1, 0, 0.05) gives 0.075.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0;
			AnimationState<SpiderChaserHallucinationEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// Every bone frame below inherits this 0.01 lift, applied after rotations.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// The origin is interpolated between previous and current coordinates by partialTick, so
		// frames line up with the drawn position between ticks.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The model frame goes in first and only when all of its values are finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<?> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-frame cap is checked before each root as well as inside the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	// Records each requested bone's world-space position and axes, bounded to 1024 frames and depth 128
	private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.phys.Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		// A null selection admits every bone; a null request set records every bone visited.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Push and pop in try/finally keep the shared stack balanced even if a transform throws,
		// so siblings never inherit this bone's matrix.
		stack.m_85836_();
		try {
			// Translate, pivot, rotate and scale run in this order so the recorded matrix matches
			// how the bone itself is posed.
			software.bernie.geckolib.util.RenderUtils.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.m_85850_().m_252922_();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				// Axes are transformed unit points minus the position, so they carry the bone's
				// scale and are not normalized; a bone scaled by 2 yields axes of length 2.
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Moving back off the pivot before recursing makes each child start from the parent's
			// posed origin.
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

	/**
	 * Capture for the current pass; while set, bones are sampled into it instead of drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first pass with a render type and no glow mask while Iris entity buffers are
	 * in use.
	 */
	private boolean useShaderBoneCache;

	@Override
	public void actuallyRender(PoseStack stack, SpiderChaserHallucinationEntity entity, BakedGeoModel model, RenderType renderType, MultiBufferSource buffers, VertexConsumer vertices, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Previous state is saved so a nested render inside this one cannot leave its capture or
		// flag behind.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// On a re-render null is passed, so only the first pass sets the ground entity.
		net.minecraft.world.entity.Entity ground = AnimationGroundSupport.enterDraw(isReRender ? null : entity);
		try {
			// A GPU mesh is only tried on the first pass and never during a glow pass, since
			// masking needs per-cube drawing.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			// While a capture exists, the base render loop only feeds bone poses to it through
			// renderCubesOfBone.
			super.actuallyRender(stack, entity, model, renderType, buffers, vertices, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) buffers, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Sampling replaces drawing entirely, so no vertices are written for this bone.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// A true result means the cache drew the bone; otherwise the standard cube path runs.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// A non-matching entity gets a zero-filled array of length 3.
		if (!(raw instanceof SpiderChaserHallucinationEntity entity))
			return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = ChaserScaleProcedure.execute(entity);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// Model bounds are scaled by the same factor on all three axes, matching the uniform scale
		// used when drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Texture whose mask decides which cubes are drawn; null means no glow pass is active.
	 */
	private ResourceLocation geckoGlowMask;

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The earlier mask is restored even if the draw throws, so glow passes may nest.
		ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes the mask reports as not visible are skipped before any
		// geometry is written.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means the geometry helper already emitted the cube, so the base renderer
		// must not draw it again.
		if (CubeGeometrySupport.render(cube, stack, vertices, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
