/*
 * Draws the long-legs fly through GeckoLib at a size taken from
 * BloodWormEntityVisualScaleProcedure, and also answers outside queries for per-bone world frames
 * and for default model bounds. geckoRendererBones rebuilds the draw-time pose on a fresh
 * PoseStack: scale, sitting and sleeping adjustments, body rotation and animation. It then walks
 * the bone tree to record each bone's position and axes. actuallyRender, renderCubesOfBone and
 * renderCube share three fields that steer how cubes are emitted: through GPU mesh capture,
 * through a shader bone cache, through a glow-mask filter or through GeckoLib's default path.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.LongLegsFlyEntity;
import net.lanvirel.entity.model.LongLegsFlyModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class LongLegsFlyRenderer extends GeoEntityRenderer<LongLegsFlyEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender; while set, renderCubesOfBone samples bones into it
	 * instead of emitting vertices, and it is submitted once the super render returns.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Lets renderCubesOfBone try CubeGeometrySupport.renderBone first; it is recomputed for each
	 * actuallyRender call and restored afterwards.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its callback; it turns off mesh capture and the
	 * shader bone cache and makes renderCube filter cubes.
	 */
	private ResourceLocation geckoGlowMask;
	public LongLegsFlyRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new LongLegsFlyModel());
		this.f_114477_ = 0.2f;
	}

	@Override
	public RenderType getRenderType(LongLegsFlyEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ holds, the entity keeps GeckoLib's default render type; otherwise
		// RenderType.m_110473_ is built from this renderer's texture.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, LongLegsFlyEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
						  float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// Width and height get the same procedure value, so the model always scales uniformly; the
		// bone and bounds queries below read the same procedure, so their output matches the drawn
		// size.
		float scale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview factor is applied only on the first pass and only when it differs from 1, so
		// re-render passes do not scale the stack a second time.
		if (!isReRender && previewScale != 1.0f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);

		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(LongLegsFlyEntity entityLivingBaseIn) {
		// A zero death rotation keeps a dying fly from being tipped over by GeckoLib's death
		// animation.
		return 0;
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Entities of any other type give an empty map rather than null.
		if (!(rawEntity instanceof LongLegsFlyEntity entity))
			return java.util.Map.of();
		var sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float scale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		// A NaN or infinite scale would corrupt every matrix, so no frames are reported at all.
		if (!Float.isFinite(scale))
			return java.util.Map.of();
		stack.m_85841_(scale, scale, scale);

		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float lerpBodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float lerpHeadRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = lerpHeadRot - lerpBodyRot;

		// When the mount is living, body yaw follows the mount and relative head yaw is wrapped
		// and clamped to ±85°. Example: head 100, mount body 0 gives clamped 85 and body 15; since
		// 85² = 7225 > 2500, body gains 17 and becomes 32, so netHeadYaw is 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingentity) {
			lerpBodyRot = Mth.m_14189_(partialTick, livingentity.f_20884_, livingentity.f_20883_);
			float wrappedYaw = Mth.m_14177_(lerpHeadRot - lerpBodyRot);
			float clampedYaw = Mth.m_14036_(wrappedYaw, -85.0F, 85.0F);
			lerpBodyRot = lerpHeadRot - clampedYaw;
			if (clampedYaw * clampedYaw > 2500.0F)
				lerpBodyRot += clampedYaw * 0.2F;
			netHeadYaw = lerpHeadRot - lerpBodyRot;
		}

		// In the sleeping pose the model is shifted against the entity's direction by the standing
		// eye height minus 0.1.
		if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
			Direction direction = entity.m_21259_();
			if (direction != null) {
				float eyeOffset = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.m_252880_(-direction.m_122429_() * eyeOffset, 0.0F, -direction.m_122431_() * eyeOffset);
			}
		}

		applyRotations(entity, stack, entity.f_19797_ + partialTick, lerpBodyRot, partialTick);

		// Animations run here only when no IK pose has already been evaluated for this entity, so
		// an existing pose is not overwritten.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float walkAnimationPos = 0;
			float walkAnimationSpeed = 0;
			// Walk values stay zero while sitting or when m_6084_ is false; for m_6162_ the limb
			// position is tripled, and the speed is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				walkAnimationSpeed = entity.f_267362_.m_267711_(partialTick);
				walkAnimationPos = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					walkAnimationPos *= 3f;
				walkAnimationSpeed = Math.min(1f, walkAnimationSpeed);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			var deltaMovement = entity.m_20184_();
			// Averages the absolute horizontal deltas, e.g. dx 0.1 and dz -0.05 give 0.075, which
			// must reach the motion threshold; movement also needs a nonzero walk speed.
			float avgHorizontalDelta = (float) (Math.abs(deltaMovement.f_82479_) + Math.abs(deltaMovement.f_82481_)) / 2;
			boolean isMoving = avgHorizontalDelta >= getMotionAnimThreshold(entity) && walkAnimationSpeed != 0;
			var state = new software.bernie.geckolib.core.animation.AnimationState<LongLegsFlyEntity>(entity, walkAnimationPos, walkAnimationSpeed, partialTick, isMoving);
			state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
			state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
			state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
					new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			// Tick, entity and model data are set before the model adds its own data and handles
			// animations, so controllers read values for this frame.
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// The small upward lift is applied before any frame is read, so every recorded position
		// includes it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// The origin is lerped by partialTick between the stored older coordinates and the current
		// ones; each bone position is this origin plus its pose-space offset.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Only bones in the selected hierarchy are visited, and only requested names are recorded;
		// the LinkedHashMap keeps visit order, and results stop at 1024 entries.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	/**
	 * Push and pop sit in try/finally, so the stack stays balanced on early return or exception.
	 * Depth above 128 stops descent, and a repeated bone name overwrites the earlier entry.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				var pose = stack.m_85850_().m_252922_();
				var p = pose.transformPosition(new Vector3f());
				// Each axis is a transformed unit vector minus the transformed origin, so it
				// carries scale as well as rotation; a stack scaled by 2 with no rotation yields
				// an x axis of (2,0,0).
				var x = pose.transformPosition(new Vector3f(1, 0, 0));
				var y = pose.transformPosition(new Vector3f(0, 1, 0));
				var z = pose.transformPosition(new Vector3f(0, 0, 1));
				var frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing, so children compose from the bone's
			// frame without the pivot shift.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, LongLegsFlyEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
							   boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The previous values are restored in finally, so nested or re-render calls do not leak
		// capture or cache state into the outer draw.
		var previous = this.gpuCapture;
		this.gpuCapture = null;
		var previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null to enterDraw; restoreDraw always runs afterwards.
		var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// Capture is attempted only on a first pass, outside glow passes, with a non-null
			// type; it records whether the type matches the texture-based type from getRenderType.
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				var texture = this.m_5478_(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer buffers, int light, int overlay, float red, float green, float blue, float alpha) {
		// Precedence is GPU capture, then the shader bone cache, then GeckoLib's own cube
		// rendering.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, buffers, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, buffers, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof LongLegsFlyEntity entity) {
			Level world = entity.m_9236_();
			double x = entity.m_20185_();
			double y = entity.m_20186_();
			double z = entity.m_20189_();
			double scale = BloodWormEntityVisualScaleProcedure.execute(entity);
			var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// The model's bounds are scaled uniformly by the same procedure value used for
			// drawing; other entities get three zeros.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		return new double[3];
	}

	/**
	 * Sets the glow mask only for the duration of draw and restores the prior mask even if draw
	 * throws, so nested passes unwind correctly.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		var before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports invisible are skipped; otherwise
		// CubeGeometrySupport may draw the cube before GeckoLib's default is used.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, buffer, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, buffer, light, overlay, red, green, blue, alpha);
	}
}
