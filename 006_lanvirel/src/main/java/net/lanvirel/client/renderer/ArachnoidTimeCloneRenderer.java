/*
 * Renders a GeckoLib entity at a fixed 7x scale. Through its two source interfaces it also reports
 * world-space bone frames and default model bounds, and it rebuilds the pose on its own stack to
 * do so. During a draw, actuallyRender sets per-call state that renderCubesOfBone and renderCube
 * read to pick a GPU mesh capture, a shader bone cache or the default cube path. geckoGlowPass
 * sets a glow mask for one draw: cubes it rejects are skipped, and the capture and cache paths are
 * off. Each state field is saved and restored in a finally block, so nested passes and re-renders
 * each see their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ArachnoidTimeCloneEntity;
import net.lanvirel.entity.layer.ArachnoidTimeCloneLayer;
import net.lanvirel.entity.model.ArachnoidTimeCloneModel;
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

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Implements both source interfaces, so the model setup used for drawing also supplies bone frames
 * and bounds.
 */
public class ArachnoidTimeCloneRenderer extends GeoEntityRenderer<ArachnoidTimeCloneEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bones into it instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only on a first-pass draw that has a render type, has no glow mask and where
	 * AnimatedWorldMesh.usesIrisEntityBuffers() holds.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only inside geckoGlowPass; while non-null it turns off the capture and cache paths and
	 * filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;
	public ArachnoidTimeCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ArachnoidTimeCloneModel());

		this.f_114477_ = 8f;
		addRenderLayer(new ArachnoidTimeCloneLayer(this));
	}

	@Override
	public RenderType getRenderType(ArachnoidTimeCloneEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the superclass picks the type; otherwise RenderType.m_110458_ is
		// built from this renderer's own texture, and the texture argument is ignored.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ArachnoidTimeCloneEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// The 7.0 scale is also hard-coded in geckoRendererBones and geckoRendererDefaultBounds,
		// so all three must change together.
		this.scaleHeight = 7.0F;
		this.scaleWidth = 7.0F;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only when isReRender is false, and it is skipped when the
		// scale is exactly 1.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(ArachnoidTimeCloneEntity entityLivingBaseIn) {
		// Returning 0 means applyRotations adds no tilt while the entity is dying.
		return 0;
	}

	/**
	 * Rebuilds the pose outside the render pass and walks the bones. Returns an immutable map of
	 * frames keyed by bone name plus MODEL_FRAME, or an empty map for other entity types.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof ArachnoidTimeCloneEntity entity))
			return Map.of();
		var sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		var stack = new PoseStack();
		var visualScale = 7.0F;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle, the body yaw follows the vehicle and the head offset is clamped to
		// [-85, 85]. Past 50 (2500 is 50 squared) the body turns by a further fifth of that
		// offset: an offset of 70 puts the body at head - 70 + 14, so netHeadYaw is 56.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity with a bed direction is shifted against that direction's x and z steps
		// by m_20236_(STANDING) minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations run only when no IK pose has been evaluated for this entity; otherwise bone
		// transforms are read as they stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			// Limb values stay 0 when sitting or when m_6084_ is false; limbAmount is capped at 1,
			// and limbSwing is tripled when m_6162_ holds.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				if (limbAmount > 1.0F)
					limbAmount = 1.0F;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving needs the mean of |x| and |z| velocity to reach the threshold and a nonzero
			// limbAmount; for example, a velocity of (0.02, 0, 0.01) gives 0.015.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(
					entity) && limbAmount != 0.0F;
			var state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			// Extra state data is added before handleAnimations so that animation handling can
			// read it.
			this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// The 0.01 lift comes after animation and before any frame is read, so every reported
		// frame includes it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		var result = new LinkedHashMap<String, GeckoRendererBoneFrame>();
		// The interpolated entity position is added to each model-space frame position.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		var requested = GeckoRendererSources.requestedBones(rawEntity);
		// The walk visits only bones in the selected set; a null set lets every bone through.
		var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024 check here and at the top of the walk keeps the map at no more than 1024
			// entries.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf gives an unmodifiable copy and does not keep the LinkedHashMap's insertion
		// order.
		return Map.copyOf(result);
	}

	// Collects world-space frames of the requested bones, capped at 1024 entries and depth 128
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			Set<?> selected) {
		// A depth past 128 or a bone outside the selected set cuts off that bone and all its
		// children.
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// Each call pushes one pose and pops it in finally, so siblings start from the parent
		// transform even if a child throws.
		stack.m_85836_();
		try {
			// The frame is read after rotation and scale but before translateAwayFromPivotPoint,
			// so its position is the bone's pivot point.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				var m = stack.m_85850_().m_252922_();
				// Axes are the images of the unit vectors minus the image of the origin, so they
				// carry rotation and scale but no translation; with only the 7x stack scale, the x
				// axis is (7, 0, 0).
				var p = m.transformPosition(new Vector3f());
				var x = m.transformPosition(new Vector3f(1, 0, 0));
				var y = m.transformPosition(new Vector3f(0, 1, 0));
				var z = m.transformPosition(new Vector3f(0, 0, 1));
				var frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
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

	@Override
	public void actuallyRender(PoseStack stack, ArachnoidTimeCloneEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Both fields are saved here and restored in finally, so a nested or failing draw leaves
		// later calls unaffected.
		var previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// enterDraw receives null on re-render passes, and its result is handed back to
		// restoreDraw.
		final Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// The second Capture argument records whether the type equals RenderType.m_110473_ for
			// this texture.
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers,
						alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
					red, green, blue, alpha);
			// Once super has sampled every bone into the capture, the capture is submitted a
			// single time.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red,
						green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// While a capture is active, the bone is only sampled, and renderCube is not reached for
		// its cubes.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// When renderBone returns false, the default cube loop runs instead.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay,
				red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Non-matching entities get three zero bounds.
		if (!(raw instanceof ArachnoidTimeCloneEntity entity)) return new double[3];
		double scale = 7.0;
		var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Restores the previous mask even if draw throws, so nested glow passes unwind in order.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		var before = geckoGlowMask; try { geckoGlowMask = texture; draw.run(); } finally { geckoGlowMask = before; }
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// Under a mask, cubes that GlowMaskSupport rejects are dropped; the rest try
		// CubeGeometrySupport.render before the default path.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
