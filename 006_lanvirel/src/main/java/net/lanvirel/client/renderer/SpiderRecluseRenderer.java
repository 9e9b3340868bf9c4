/*
 * Draws the spider recluse through GeckoLib, tilting it onto walls it climbs, optionally routing
 * bone geometry into a GPU mesh capture, filtering cubes during glow passes, and exporting
 * world-space bone frames. Each frame, m_7392_ samples a per-entity wall pose and applies it
 * before delegating, and actuallyRender sets up capture or shader-cache state that
 * renderCubesOfBone and renderCube then read. geckoRendererBones rebuilds the same transform chain
 * in a private stack to compute frames without drawing. The wall pose advances once per entity
 * tick in a WeakHashMap entry and is interpolated by partial tick. The three instance fields act
 * as draw-scoped flags: every method that sets one saves the old value and restores it in a
 * finally block, so nested draws cannot leave them changed.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderRecluseEntity;
import net.lanvirel.entity.layer.SpiderRecluseLayer;
import net.lanvirel.entity.model.SpiderRecluseModel;
import net.lanvirel.procedures.SpiderRecluseEntityVisualScaleProcedure;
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
import net.minecraft.world.level.LevelAccessor;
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

public class SpiderRecluseRenderer extends GeoEntityRenderer<SpiderRecluseEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender call that selected a mesh; while set, bones are
	 * sampled into the capture instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first-pass draw with a render type and no glow mask, and only when
	 * AnimatedWorldMesh.usesIrisEntityBuffers() returns true.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its callback; it filters cubes and disables both the
	 * capture and the shader-cache paths.
	 */
	private ResourceLocation geckoGlowMask;

	public SpiderRecluseRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderRecluseModel());
		this.f_114477_ = 0f;
		addRenderLayer(new SpiderRecluseLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderRecluseEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderRecluseEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		LevelAccessor world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// The same value goes into both scale fields, so the superclass scales the model
		// uniformly.
		float size = (float) SpiderRecluseEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = size;
		this.scaleWidth = size;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only outside re-render passes, so a re-render does not
		// multiply it in a second time.
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderRecluseEntity entityLivingBaseIn) {
		// Zero means the superclass death handling in applyRotations adds no roll to the body.
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderRecluseEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		LevelAccessor world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float visualScale = (float) SpiderRecluseEntityVisualScaleProcedure.execute(entity);
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85 degrees; past 50 degrees (2500 is 50 squared) the body turns a further
		// fifth of the offset. Example: head 100, vehicle 20, offset 80, body 20 + 16 = 36, net
		// head yaw 64.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingEntity) {
			bodyYaw = Mth.m_14189_(partialTick, livingEntity.f_20884_, livingEntity.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// While sleeping with a known bed direction, the model shifts against that direction by
		// m_20236_(Pose.STANDING) minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are evaluated here only if no IK pose has already been evaluated; otherwise
		// the bones' current state is read as it stands.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbAmount = 0f;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				if (limbAmount > 1f)
					limbAmount = 1f;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving needs the mean absolute horizontal speed at or above the threshold and a
			// non-zero limb amount; for example, velocity x 0.02 and z 0.04 give 0.03.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0f;
			AnimationState<SpiderRecluseEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Yaw and pitch are negated before going into the model data.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		stack.m_252880_(0f, 0.01f, 0f);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Positions are interpolated between the previous-position fields and the current x, y and
		// z; bone offsets from the stack are added to this origin, so the stack itself stays
		// entity-relative.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, x), Mth.m_14139_(partialTick, entity.f_19791_, y), Mth.m_14139_(partialTick, entity.f_19792_, z));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Only bones in this selected hierarchy are walked, which prunes branches that lead to no
		// requested bone.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Caps the output at 1024 frames; each recursive call checks the same limit.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Stops at 1024 entries, at depth above 128, or at an unselected bone. Each bone records its
	 * frame after its own translation, pivot, rotation and scale. It then steps back from the
	 * pivot before visiting children, so children inherit rotation and scale but not the pivot
	 * offset.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Paired with m_85849_ in the finally block, so the stack is balanced even if a transform
		// throws and one bone's transforms never reach its siblings.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every bone that is visited.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// The frame origin is the image of zero and each axis is the image of a unit
				// vector minus that origin, so axis lengths carry the bone scale; a bone scaled by
				// 2 yields x-axis length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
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

	/**
	 * While a wall pose exists, yaw is turned toward the direction of the wall tilt vector,
	 * weighted by its tilt capped at 1; this is skipped while geckoAwcActive() is true. Example:
	 * wall x -0.5, z 0 gives atan2(0.5, 0), which is 90 degrees.
	 */
	private float ultimateVisualYaw(SpiderRecluseEntity entity, float partialTick, float vanillaYaw) {
		if (entity.geckoAwcActive())
			return vanillaYaw;
		float yaw = vanillaYaw;
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float tilt = Math.min(1f, Math.abs(wall.x()) + Math.abs(wall.z()));
			if (tilt > 0.001f) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				yaw = Mth.m_14189_(tilt, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderRecluseEntity entity, PoseStack stack, float ageInTicks, float rotationYaw, float partialTick) {
		super.applyRotations(entity, stack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderRecluseEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
			int light, int overlay, float red, float green, float blue, float alpha) {
		// Saving and restoring these fields lets nested actuallyRender calls, such as layer
		// re-renders, run without disturbing the outer draw's state.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null to enterDraw.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			// With a capture set, this walk only samples bones; the captured mesh is submitted
			// afterwards. The submit step requires buffers to be a MultiBufferSource.BufferSource,
			// or the cast throws.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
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
		// If CubeGeometrySupport.renderBone returns false, the normal per-cube path still draws
		// the bone.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderRecluseEntity entity) {
			LevelAccessor world = entity.m_9236_();
			double x = entity.m_20185_();
			double y = entity.m_20186_();
			double z = entity.m_20189_();
			double scale = SpiderRecluseEntityVisualScaleProcedure.execute(entity);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		return new double[3];
	}

	/**
	 * Sets the mask only for the duration of draw and restores the prior value even if draw
	 * throws, so nested glow passes unwind correctly.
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
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// Falls back to GeckoLib's cube rendering only when CubeGeometrySupport.render returns
		// false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

	/**
	 * x and z are the wall face's unit components times a tilt in 0 to 1, so each lies in -1 to 1;
	 * the offsets are the matching horizontal shift toward the wall.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity blend state. Long.MIN_VALUE and Integer.MIN_VALUE mean never set, and previous
	 * and current both start upright.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;

		Direction wallFace;

		long lastActiveTick = Long.MIN_VALUE;

		long lastContactTick = Long.MIN_VALUE;

		SpiderWallPose lastWallTarget;

		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0.0, 0.0);

		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let entries for discarded entities be collected without explicit removal.
	 */
	private final WeakHashMap<SpiderRecluseEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * Creates state only once the wall pose is active. Once per entity tick it moves current 20
	 * percent of the way toward the target: 0, then 0.2, 0.36, 0.488 toward 1. It snaps to the
	 * target once the combined difference is under 0.002. It drops the entry when target and
	 * current are both upright.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderRecluseEntity entity, float partial) {
		SpiderWallBlend blend = spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			spiderWallBlends.put(entity, blend);
		}
		int tick = entity.f_19797_;
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f && Math.abs(blend.current.offsetX() - target.offsetX())
					+ Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		// The returned pose interpolates previous to current by the clamped partial tick, so
		// motion stays smooth between ticks.
		return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partial, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.m_14179_(weight, from.x(), to.x()), Mth.m_14179_(weight, from.z(), to.z()), Mth.m_14139_(weight, from.offsetX(), to.offsetX()),
				Mth.m_14139_(weight, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * An inactive pose still yields a wall target for up to 3 ticks after the last active tick.
	 * Dead or riding entities, or a tick count that went backwards, get upright. Tilt grows with
	 * free space below the box: height 1 gives clearance 0.5, and down -0.25 gives tilt 0.5. A
	 * down value near zero returns upright.
	 */
	private SpiderWallPose spiderWallTarget(SpiderRecluseEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		long tick = entity.f_19797_;
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L)
			return upright;
		AABB box = entity.m_20191_();
		Level level = entity.m_9236_();
		double clearance = box.m_82376_() * 0.5;
		double down = Shapes.m_193135_(Direction.Axis.Y, box, level.m_186434_(entity, box.m_82363_(0.0, -clearance, 0.0)), -clearance);
		if (clearance <= 1.0E-6 || down >= -1.0E-6)
			return upright;
		float tilt = (float) Mth.m_14008_(-down / clearance, 0.0, 1.0);
		Direction face = entity.syncedSpiderWallFace();
		// A contact search runs only without a synced face, seeded with the previously stored
		// face.
		SpiderRecluseEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face != null || contact != null) {
			blend.lastContactTick = tick;
			blend.wallFace = face != null ? face : contact.direction();
			int x = blend.wallFace.m_122429_();
			int z = blend.wallFace.m_122431_();
			// edge is the distance from the entity's centre to the box side facing the wall.
			double edge = x > 0 ? box.f_82291_ - entity.m_20185_()
					: x < 0 ? entity.m_20185_() - box.f_82288_ : z > 0 ? box.f_82293_ - entity.m_20189_() : entity.m_20189_() - box.f_82290_;
			double distance = edge + (contact == null ? 0.0 : contact.gap());
			// Example: face x 1, tilt 0.5, edge 0.35, gap 0.05 give distance 0.4 and pose (0.5, 0,
			// 0.2, 0).
			blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
			return blend.lastWallTarget;
		}
		// Briefly keep the last wall pose when contact is lost for a few ticks
		if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
			return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1f, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
		return upright;
	}

	/**
	 * Shifts first, then rotates 90 degrees times x about one axis and -90 degrees times z about
	 * the other, so a full tilt stands the model at a right angle.
	 */
	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		stack.m_85837_(wall.offsetX(), 0, wall.offsetZ());
		stack.m_252781_(Axis.f_252403_.m_252977_(90f * wall.x()));
		stack.m_252781_(Axis.f_252529_.m_252977_(-90f * wall.z()));
	}

	@Override
	public void m_7392_(SpiderRecluseEntity entity, float entityYaw, float partialTick, PoseStack stack, MultiBufferSource buffers, int light) {
		stack.m_85836_();
		try {
			applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
			super.m_7392_(entity, entityYaw, partialTick, stack, buffers, light);
		} finally {
			stack.m_85849_();
		}
	}
}
