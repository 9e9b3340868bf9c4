/*
 * Draws a GeckoLib entity at twice its model size and tilts it onto walls, with optional paths
 * that send bone geometry to a GPU mesh capture or a shader bone cache. Wall tilt is eased per
 * entity in a weak map, and it is sampled both when drawing and in geckoRendererBones. That method
 * rebuilds the same transform chain without drawing, to give world-space bone frames.
 * actuallyRender sets per-draw state that renderCubesOfBone reads, then restores the caller's
 * values. geckoGlowPass scopes a glow mask in the same way, and renderCube uses that mask to skip
 * cubes.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderJumpEntity;
import net.lanvirel.entity.layer.SpiderJumpLayer;
import net.lanvirel.entity.model.SpiderJumpModel;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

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

public class SpiderJumpRenderer extends GeoEntityRenderer<SpiderJumpEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender, after a mesh was selected. While it is set,
	 * renderCubesOfBone records bone poses into it instead of emitting vertices, and the capture
	 * is submitted once the superclass draw returns.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Recomputed on every draw and restored afterwards. It is true only on a first pass with a
	 * render type, no glow mask, and AnimatedWorldMesh.usesIrisEntityBuffers().
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only for the duration of geckoGlowPass. When non-null it turns off mesh capture and the
	 * shader bone cache, and it filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;

	public SpiderJumpRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderJumpModel());
		this.f_114477_ = 0.2f;
		this.addRenderLayer(new SpiderJumpLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderJumpEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ holds, the superclass picks the type; otherwise the type comes from
		// m_110458_ with this entity's texture.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderJumpEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float previewScale = 2.0F;
		// The fixed 2x size goes through GeckoLib's scale fields on every pass.
		this.scaleHeight = previewScale;
		this.scaleWidth = previewScale;
		float scale = entity.geckoPreviewScale();
		// The entity's own scale goes on the pose stack only on the first pass, so re-render
		// passes do not multiply it a second time.
		if (!isReRender && scale != 1.0f)
			poseStack.m_85841_(scale, scale, scale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderJumpEntity entityLivingBaseIn) {
		// Zero means the superclass's death rotation never turns the model.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTicks) {
		// Any other entity type gets an empty map.
		if (!(rawEntity instanceof SpiderJumpEntity entity)) return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseMatrixStack = new PoseStack();
		// Rebuilds the same transform chain that rendering uses, without drawing: wall tilt, then
		// the entity scale and 2x scale, then body rotations.
		applySpiderWallPose(poseMatrixStack, this.sampleSpiderWallPose(entity, partialTicks));
		float entityScale = entity.geckoPreviewScale();
		if (entityScale != 1.0f)
			poseMatrixStack.m_85841_(entityScale, entityScale, entityScale);
		float previewScale = 2.0F;
		if (!Float.isFinite(previewScale)) return Map.of();
		poseMatrixStack.m_85841_(previewScale, previewScale, previewScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float turnDegrees = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTicks, entity.f_20886_, entity.f_20885_);
		float headDelta = headYaw - turnDegrees;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// limited. For example, a delta of 60 squares to 3600, which is above 2500, so turnDegrees
		// moves by 12 toward the head.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			turnDegrees = Mth.m_14189_(partialTicks, vehicle.f_20884_, vehicle.f_20883_);
			float delta = Mth.m_14177_(headYaw - turnDegrees);
			delta = Mth.m_14036_(delta, -85.0F, 85.0F);
			turnDegrees = headYaw - delta;
			if (delta * delta > 2500.0F)
				turnDegrees += delta * 0.2F;
			headDelta = headYaw - turnDegrees;
		}
		// A sleeping entity is shifted along its sleep direction's x and z steps by the m_20236_
		// value for STANDING, minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction sleepDir = entity.m_21259_();
			if (sleepDir != null) {
				float eye = entity.m_20236_(Pose.STANDING) - 0.1F;
				poseMatrixStack.m_252880_(-sleepDir.m_122429_() * eye, 0f, -sleepDir.m_122431_() * eye);
			}
		}
		// Goes through the overridden applyRotations, so wall-facing yaw applies to the bone
		// frames just as it does to drawing.
		this.applyRotations(entity, poseMatrixStack, entity.f_19797_ + partialTicks, turnDegrees, partialTicks);
		// Animations are only evaluated here when GeckoRendererSources reports no evaluated IK
		// pose for this entity; otherwise the bones keep the state they already have.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0.0F;
			float limbSwing = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTicks);
				limbSwing = entity.f_267362_.m_267590_(partialTicks);
				// The swing phase is tripled when m_6162_ holds, and the amount is capped at 1.
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				limbSwingAmount = Math.min(1.0F, limbSwingAmount);
			}
			float headPitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Needs the mean of two absolute velocity components to reach the motion threshold,
			// and also a non-zero swing amount.
			boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
			AnimationState<SpiderJumpEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTicks, isMoving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head offset and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -headDelta, -headPitch));
			// Extra state data is added before handleAnimations, so controllers can read it during
			// that call.
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// This 0.01 lift is part of every frame computed below.
		poseMatrixStack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Each bone offset is added to this interpolated position to give world coordinates.
		Vec3 lerpPos = new Vec3(Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseMatrixStack, lerpPos);
		// Non-finite frames are left out rather than stored.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Narrows the walk to the requested bones and their ancestors, so other branches are never
		// transformed.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// 1024 entries is the hard cap shared with geckoRendererWalk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(poseMatrixStack, root, lerpPos, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	// Collects world-space frames for the requested bones, bounded in count and depth
	private static void geckoRendererWalk(PoseStack poseMatrixStack, GeoBone bone, Vec3 lerpPos, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Stops at the 1024-entry cap, at depth 128, or at a bone outside the selected hierarchy;
		// a null selection allows every bone.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The push and the pop in finally keep the caller's stack balanced, even if a transform
		// throws.
		poseMatrixStack.m_85836_();
		try {
			// Same translate, pivot, rotate, scale order that GeckoLib uses when drawing a bone.
			RenderUtils.translateMatrixToBone(poseMatrixStack, bone);
			RenderUtils.translateToPivotPoint(poseMatrixStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseMatrixStack, bone);
			RenderUtils.scaleMatrixForBone(poseMatrixStack, bone);
			// A null request set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f pose = poseMatrixStack.m_85850_().m_252922_();
				// Unit points are transformed and the origin is subtracted, so each axis keeps
				// rotation and scale but no translation. With only the 2x scale applied, the x
				// axis comes out as (2,0,0).
				Vector3f position = pose.transformPosition(new Vector3f());
				Vector3f positiveX = pose.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f positiveY = pose.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f positiveZ = pose.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(lerpPos.m_82520_(position.x, position.y, position.z), new Vec3(positiveX.x - position.x, positiveX.y - position.y, positiveX.z - position.z), new Vec3(positiveY.x - position.x, positiveY.y - position.y, positiveY.z - position.z), new Vec3(positiveZ.x - position.x, positiveZ.y - position.y, positiveZ.z - position.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot is undone before recursing, so each child starts from this bone's
			// transform, as in drawing.
			RenderUtils.translateAwayFromPivotPoint(poseMatrixStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(poseMatrixStack, child, lerpPos, result, depth + 1, requested, selected);
			}
		} finally {
			poseMatrixStack.m_85849_();
		}
	}

	/**
	 * Turns the sampled yaw toward the wall with weight min(1, |x|+|z|), and skips tilts below
	 * 0.001. For a wall pose of x=1, z=0, atan2(-1, 0) gives a wallYaw of -90 degrees.
	 */
	private float ultimateVisualYaw(SpiderJumpEntity entity, float partialTick, float bodyRotationYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, bodyRotationYaw);
		SpiderWallPose wallPose = this.sampleSpiderWallPose(entity, partialTick);
		if (wallPose != null) {
			float strength = Math.min(1.0F, Math.abs(wallPose.x()) + Math.abs(wallPose.z()));
			if (strength > 0.001F) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wallPose.x(), wallPose.z()));
				yaw = Mth.m_14189_(strength, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderJumpEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		// Both drawing and geckoRendererBones reach the wall-adjusted yaw through this override.
		super.applyRotations(entity, poseStack, ageInTicks, this.ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, SpiderJumpEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Saves the outer capture and clears it, so nested re-render passes do not sample into it;
		// the finally block puts it back.
		AnimatedWorldMesh.Capture parent = this.gpuCapture;
		this.gpuCapture = null;
		boolean oldUseShaderBoneCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Only a first pass registers the entity. The previous ground entity is returned and
		// restored in finally.
		Entity oldGroundEntity = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			// Mesh capture is tried only on a first pass with a render type and no glow mask, and
			// only when AnimatedWorldMesh reports itself available.
			if (!isReRender && AnimatedWorldMesh.available() && (renderType) != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			// With a capture set, this draw only samples bone poses through renderCubesOfBone.
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (this.gpuCapture != null) {
				// Requires bufferSource to be a BufferSource; any other implementation fails the
				// cast.
				this.gpuCapture.submit(
						renderType,
						(net.minecraft.client.renderer.MultiBufferSource.BufferSource) bufferSource,
						packedLight,
						packedOverlay,
						red,
						green,
						blue,
						alpha);
			}
		} finally {
			this.gpuCapture = parent;
			this.useShaderBoneCache = oldUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(oldGroundEntity);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// A capture takes precedence over every other cube path.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// Falls back to the superclass when CubeGeometrySupport.renderBone returns false.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// Other entity types get three zeros.
		if (!(rawEntity instanceof SpiderJumpEntity entity)) return new double[3];
		double previewScale = 2.0;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model bounds are scaled by the same 2x used when drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), previewScale, previewScale, previewScale);
	}

	/**
	 * Scopes a glow mask around draw and restores the previous mask even if draw throws, so calls
	 * can be nested.
	 */
	public void geckoGlowPass(ResourceLocation mask, Runnable draw) {
		ResourceLocation old = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			draw.run();
		} finally {
			this.geckoGlowMask = old;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// With a mask active, cubes that GlowMaskSupport marks as not visible are skipped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport already emitted the cube.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * x and z are tilt weights that applySpiderWallPose multiplies by 90 degrees; the offsets are
	 * a horizontal shift.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity easing state that is kept between frames.
	 */
	private static final class SpiderWallBlend {
		/**
		 * The MIN_VALUE defaults mean "never": the first sample always recomputes, and neither
		 * grace window applies yet.
		 */
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		/**
		 * Starts flat, with previous and current sharing one instance.
		 */
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let entries for discarded entities be collected; settled flat entries are also
	 * removed directly.
	 */
	private final WeakHashMap<SpiderJumpEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	// Eases the wall tilt toward its target once per tick and interpolates between ticks
	private SpiderWallPose sampleSpiderWallPose(SpiderJumpEntity entity, float partialTick) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			// An entity without an entry allocates nothing until its wall pose becomes active.
			if (!entity.isSpiderWallPoseActive()) return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.f_19797_;
		// The target is recomputed once per game tick; later frames in the same tick only
		// interpolate.
		if (blend.tick != tick) {
			SpiderWallPose target = this.spiderWallTarget(entity, blend);
			// Once both the target and the eased pose are flat, the entry is dropped and null
			// means no tilt.
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Each tick moves the pose toward the target using weight 0.2.
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			double currentTarget = Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z());
			double currentOffset = Math.abs(blend.current.offsetX() - target.offsetX())
					+ Math.abs(blend.current.offsetZ() - target.offsetZ());
			// Snapping when within 0.002 lets the easing finish exactly, which allows the flat
			// check above to remove the entry.
			if (currentTarget < 0.002F && currentOffset < 0.002) blend.current = target;
			blend.tick = tick;
		}
		// partialTick passes through m_14036_ with 0 and 1 before the previous and current poses
		// are blended.
		return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partialTick, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float alpha) {
		return new SpiderWallPose(Mth.m_14179_(alpha, from.x(), to.x()), Mth.m_14179_(alpha, from.z(), to.z()),
				Mth.m_14139_(alpha, from.offsetX(), to.offsetX()), Mth.m_14139_(alpha, from.offsetZ(), to.offsetZ()));
	}

	// Tilt scales with how far the entity hangs unsupported; briefly keeps the last wall after contact is lost
	private SpiderWallPose spiderWallTarget(SpiderJumpEntity entity, SpiderWallBlend blend) {
		SpiderWallPose flat = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		long tick = entity.f_19797_;
		// Marks activity. After activity ends, tilt is kept for a grace of 3 ticks: active at 100,
		// tick 103 still tilts, and at 104 the test 100 < 101 returns flat. A tick earlier than
		// the mark also returns flat.
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick
				|| blend.lastActiveTick < tick - 3L) {
			return flat;
		}
		AABB box = entity.m_20191_();
		Level level = entity.m_9236_();
		// The downward probe reaches half of the box's m_82376_ value.
		double searchDistance = box.m_82376_() * 0.5;
		double down = Shapes.m_193135_(Direction.Axis.Y, box, level.m_186434_(entity,
				box.m_82363_(0.0, -searchDistance, 0.0)), -searchDistance);
		// A near-zero result means something is directly below, so there is no tilt.
		if (searchDistance <= 1.0E-6 || down >= -1.0E-6) return flat;
		// Tilt grows with the free drop: a search distance of 0.5 and a down of -0.25 give 0.5
		// before m_14008_.
		float upright = (float) Mth.m_14008_(-down / searchDistance, 0.0, 1.0);
		Direction synced = entity.syncedSpiderWallFace();
		// A wall contact is searched only when no face is synced, using the last face as a hint.
		SpiderJumpEntity.SpiderWallContact contact = synced == null
				? entity.findSpiderWallContact(blend.wallFace)
				: null;
		if (synced == null && contact == null) {
			// After contact is lost, the last wall target is reused for up to 3 ticks.
			if (blend.lastWallTarget == null || tick < blend.lastContactTick
					|| tick - blend.lastContactTick > 3L) {
				return flat;
			}
			SpiderWallPose lastTarget = blend.lastWallTarget;
			float lastStrength = Math.abs(lastTarget.x()) + Math.abs(lastTarget.z());
			// Rescales the last target toward the current uprightness. For example, a last
			// strength of 0.8 with upright 0.4 blends halfway from flat.
			return blendSpiderWall(flat, lastTarget, Math.min(1F, upright / Math.max(lastStrength, 0.001F)));
		}
		blend.lastContactTick = tick;
		// A synced face takes precedence over the locally found contact.
		blend.wallFace = synced == null ? contact.direction() : synced;
		int wallFaceDx = blend.wallFace.m_122429_();
		int wallFaceDz = blend.wallFace.m_122431_();
		// Distance from the entity position to the box side picked by the wall face's step signs.
		double clearance = wallFaceDx > 0
				? box.f_82291_ - entity.m_20185_()
				: wallFaceDx < 0
						? entity.m_20185_() - box.f_82288_
						: wallFaceDz > 0
								? box.f_82293_ - entity.m_20189_()
								: entity.m_20189_() - box.f_82290_;
		double gap = contact == null ? 0.0 : contact.gap();
		double spread = clearance + gap;
		// The shift toward the wall is the clearance plus the contact gap, scaled by uprightness,
		// along the face steps.
		blend.lastWallTarget = new SpiderWallPose(wallFaceDx * upright, wallFaceDz * upright,
				wallFaceDx * spread * upright, wallFaceDz * spread * upright);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose wallPose) {
		// A null pose leaves the stack unchanged.
		if (wallPose == null) return;
		poseStack.m_85837_(wallPose.offsetX(), 0.0, wallPose.offsetZ());
		// Translation comes before the rotations, so the shift is not rotated; a weight of 1 turns
		// the model by a full 90 degrees.
		poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F * wallPose.x()));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F * wallPose.z()));
	}

	@Override
	public void m_7392_(SpiderJumpEntity animatable, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		// The push and pop keep the wall transform from leaking into whatever renders after this
		// entity.
		poseStack.m_85836_();
		try {
			applySpiderWallPose(poseStack, this.sampleSpiderWallPose(animatable, partialTick));
			super.m_7392_(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			poseStack.m_85849_();
		}
	}

}
