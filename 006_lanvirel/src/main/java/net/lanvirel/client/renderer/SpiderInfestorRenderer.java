/*
 * Drives a GeckoLib model for the spider infestor entity at a fixed 7.5 scale, and also exposes
 * that model's animated bones as world-space frames and its scaled bounds to other code.
 * geckoRendererBones repeats the renderer's scaling, rotation and animation steps on a fresh
 * PoseStack, then walks the bone tree and records each requested bone's position and axes. Drawing
 * can go through a GPU mesh capture, a shader bone cache or the default cube path. The instance
 * fields gpuCapture, useShaderBoneCache and geckoGlowMask decide between these, and each one is
 * saved and restored around the call that sets it.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderInfestorEntity;
import net.lanvirel.entity.model.SpiderInfestorModel;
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
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class SpiderInfestorRenderer extends GeoEntityRenderer<SpiderInfestorEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only while actuallyRender is drawing a pass that uses a captured mesh;
	 * renderCubesOfBone then samples bones into it instead of emitting cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Set only for the duration of geckoGlowPass; while non-null, mesh capture and the shader
	 * cache are off and renderCube filters cubes against this mask.
	 */
	private ResourceLocation geckoGlowMask;

	public SpiderInfestorRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderInfestorModel());
		this.f_114477_ = 3f;
	}

	@Override
	public RenderType getRenderType(SpiderInfestorEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderInfestorEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 7.5f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass so re-renders do not multiply the scale again; a value of
		// exactly 1 is skipped as a no-op.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay,
				red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderInfestorEntity entityLivingBaseIn) {
		// Returning a zero maximum means the superclass's death rotation has no angle to apply.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderInfestorEntity))
			return Map.of();
		var entity = (SpiderInfestorEntity) rawEntity;
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Must match the 7.5 used in preRender and geckoRendererDefaultBounds so frames line up
		// with what is drawn.
		float visualScale = 7.5f;
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living entity, the parent's body yaw is used and the head turn relative to
		// it is limited to ±85 degrees. Only turns beyond 50 in magnitude (2500 is 50 squared) add
		// a fifth of the turn back; for example, clamped 60 gives 3600 > 2500, so bodyYaw rises by
		// 12.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity parent) {
			bodyYaw = Mth.m_14189_(partialTick, parent.f_20884_, parent.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// Shifts the model against the bed direction by the standing value minus 0.1, on x
				// and z only.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are evaluated here only when no IK pose has already been evaluated for this
		// entity, so an existing pose is not overwritten.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0f;
			float limbAmount = 0.0f;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Counts as moving when the mean of the absolute x and z velocity reaches the
			// threshold and limbAmount is nonzero, so a stationary or riding entity never reports
			// movement.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity)
					&& limbAmount != 0.0F;
			var state = new software.bernie.geckolib.core.animation.AnimationState<>(entity, limbSwing, limbAmount,
					partialTick, moving);
			state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
			state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
			state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(
					shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// Small upward lift applied to every frame after rotation and animation.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		var result = new java.util.LinkedHashMap<String, GeckoRendererBoneFrame>();
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// The whole-model frame is stored under its own key, and only if every component is
		// finite.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries across all roots; the walk below checks the same
			// cap.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy, so callers cannot change the collected frames.
		return Map.copyOf(result);
	}

	/**
	 * Recursively applies each bone's GeckoLib transforms on the shared stack. The stack is pushed
	 * on entry and popped in finally, so siblings never inherit each other's transforms even if a
	 * step throws. A bone outside selected, a depth past 128 or a full map stops that branch.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				var m = stack.m_85850_().m_252922_();
				// The bone origin is the transformed zero point, and each axis is a transformed
				// unit point minus that origin. The frame position is that origin added to the
				// world origin.
				var p = m.transformPosition(new org.joml.Vector3f());
				var x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				var y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				var z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				var frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before children are visited, so they start from the
			// bone's transform without its pivot translation.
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

	private float ultimateVisualYaw(SpiderInfestorEntity entity, float partialTick, float vanillaYaw) {
		// Supplies the yaw that applyRotations uses in place of the given body yaw; the entity
		// decides whether to change it.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderInfestorEntity entity, PoseStack stack, float age, float bodyYaw,
			float partialTick) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderInfestorEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// Both fields are saved and restored in finally, so a nested or re-entrant render cannot
		// leave a capture or cache flag behind for a later call.
		var previous = gpuCapture;
		gpuCapture = null;
		var previousShaderCache = useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, outside glow
		// passes, and when Iris entity buffers are in use.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// A GPU mesh is chosen only for first passes outside glow passes. The capture flag
			// records whether type equals the render type built from this texture.
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				var texture = m_5478_(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
					red, green, blue, alpha);
			// Submission happens after super has walked every bone, so the capture holds all
			// sampled bone transforms before drawing.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// With a capture active, bones are only sampled and no cube vertices are written on this
		// path.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light,
				overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Any other entity type gets a three-element array of zeros.
		if (!(raw instanceof SpiderInfestorEntity entity))
			return new double[3];
		double scale = 7.5;
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Runs draw with the mask set and restores the previous mask afterwards, even if draw throws,
	 * so glow passes can nest.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		var before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// During a glow pass, cubes that are not visible for the mask are skipped entirely.
		// Otherwise the custom cube path is tried first, and the default renderer is used only
		// when it returns false.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
