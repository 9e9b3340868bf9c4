/*
 * Draws a GeckoLib-animated entity whose body can tilt toward a nearby wall, and reports
 * world-space bone frames and model bounds for other code to use. A per-entity blend record steps
 * toward a wall target once per game tick and interpolates within the tick. Both the draw path and
 * the bone-frame query apply that same wall pose first, so the reported frames follow the drawn
 * mesh. During a draw, instance fields select one of three cube paths: recording bone transforms
 * into a GPU mesh capture, a shader bone cache, or per-cube drawing. A glow pass turns both of the
 * first two paths off while its mask is set.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.CentipedeEvictorEntity;
import net.lanvirel.entity.model.CentipedeEvictorModel;
import net.lanvirel.procedures.CentipedeEvictorEntityVisualScaleProcedure;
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

public class CentipedeEvictorRenderer extends GeoEntityRenderer<CentipedeEvictorEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;

	public CentipedeEvictorRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new CentipedeEvictorModel());
		this.f_114477_ = 2;
	}

	@Override
	public RenderType getRenderType(CentipedeEvictorEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	/**
	 * Reads the visual scale into scaleWidth and scaleHeight before the superclass uses them.
	 */
	@Override
	public void preRender(PoseStack poseStack, CentipedeEvictorEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float scale = (float) CentipedeEvictorEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, so a re-render does not scale the
		// stack a second time.
		if (!isReRender && previewScale != 1.0F) poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Returning 0 keeps the superclass's dying rotation at zero degrees.
	 */
	@Override
	protected float getDeathMaxRotation(CentipedeEvictorEntity entityLivingBaseIn) {
		return 0.0F;
	}

	/**
	 * Runs the same transform chain as drawing on a fresh stack and records a frame for each bone.
	 * The steps are wall pose, scale, yaw, sleep offset and rotations, then a fresh animation only
	 * when no IK pose was evaluated. Other entity types or a non-finite scale give an empty map.
	 * The result is an immutable copy.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof CentipedeEvictorEntity entity))
			return Map.of();

		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		applySpiderWallPose(stack, this.sampleSpiderWallPose(entity, partialTick));

		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float visualScale = (float) CentipedeEvictorEntityVisualScaleProcedure.execute(entity);
		// Stops here so that no NaN or infinite value reaches the frames.
		if (!Float.isFinite(visualScale)) return Map.of();

		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;

		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			// A squared value above 2500 means an absolute value above 50. With clamped = 60,
			// bodyYaw becomes headYaw - 48, and netHeadYaw becomes 48 instead of 60.
			if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}

		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}

		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// An IK pose that was already evaluated must not be overwritten by the animation
		// controllers, so the bones keep their current state.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) limbSwing *= 3.0F;
				limbAmount = Math.min(1.0F, limbAmount);
			}

			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// The mean of the absolute horizontal velocities is tested against the threshold. For
			// example, vx 0.1 and vz 0.05 give 0.075. A zero limbAmount always counts as not
			// moving.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<CentipedeEvictorEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}

		// This offset is pushed after the rotations, so it lies along the entity's rotated Y axis.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone positions are added to this origin, which turns the stack-relative points into
		// world coordinates.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Limits the walk to the hierarchy that leads to the requested bone names.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);

		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024 cap is checked both here and inside the walk, so a large model cannot grow
			// the map without bound.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}

		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk. The push at the start and the pop in finally keep the stack balanced on
	 * every return, including the early exit inside the child loop. A null requested set records
	 * every bone. A null selected set visits every bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;

		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Each axis is the transformed unit point minus the transformed origin. Its length
				// therefore carries the accumulated bone scale as well as the direction.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f xp = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f yp = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f zp = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(xp.x - p.x, xp.y - p.y, xp.z - p.z),
						new Vec3(yp.x - p.x, yp.y - p.y, yp.z - p.z), new Vec3(zp.x - p.x, zp.y - p.y, zp.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}

			// The pivot is undone before the children so that each child starts from this bone's
			// transform and not from its pivot.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	/**
	 * Starts from the entity's own visual yaw. Under a wall pose, that yaw is pulled toward the
	 * yaw that faces the wall, weighted by tilt. For example, x = 1 and z = 0 gives atan2(-1, 0) =
	 * -90 degrees. Tilt is the sum of |x| and |z| capped at 1.
	 */
	private float ultimateVisualYaw(CentipedeEvictorEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose wall = this.sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float tilt = Math.min(1.0F, Math.abs(wall.x()) + Math.abs(wall.z()));
			if (tilt > 0.001F) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				yaw = Mth.m_14189_(tilt, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(CentipedeEvictorEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		super.applyRotations(entity, stack, age, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	/**
	 * Saves the capture and cache flags, then restores them in finally. A nested or re-entrant
	 * render therefore cannot leave the outer call's state changed. The ground-support hook is
	 * entered with null on a re-render and is always restored.
	 */
	@Override
	public void actuallyRender(PoseStack stack, CentipedeEvictorEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		// The shader cache is only used on a first pass with a render type and no glow mask.
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// While a capture exists, renderCubesOfBone records bone transforms instead of
				// drawing cubes. The capture is submitted once, after the superclass pass has
				// visited every bone.
				if (mesh != null) this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (this.gpuCapture != null) this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// If CubeGeometrySupport returns false, the call falls through to normal cube drawing.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Returns three zeros for entity types this renderer does not draw.
		if (!(raw instanceof CentipedeEvictorEntity entity)) return new double[3];

		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		double scale = CentipedeEvictorEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}
	private ResourceLocation geckoGlowMask;

	/**
	 * The mask holds only while draw runs. The previous mask comes back even if draw throws, so
	 * nested glow passes restore the outer mask.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// While a mask is set, cubes that GlowMaskSupport reports as not visible are skipped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

	/**
	 * x and z are tilt fractions along the wall normal's X and Z components. offsetX and offsetZ
	 * are the matching horizontal shifts.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Holds tick-stepped state for one entity. A tick of Integer.MIN_VALUE makes the first sample
	 * compute a target. The Long.MIN_VALUE fields mean "never seen". previous and current start as
	 * the same upright pose.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
		SpiderWallPose current = this.previous;
	}

	/**
	 * Weak keys let an entry go once nothing else refers to its entity.
	 */
	private final WeakHashMap<CentipedeEvictorEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * Returns null when no blend exists and the pose is inactive, and callers then apply nothing.
	 * A new target is computed at most once per entity tick, and current moves toward it with
	 * weight 0.2. The record is removed once both the target and current are upright.
	 */
	private SpiderWallPose sampleSpiderWallPose(CentipedeEvictorEntity entity, float partial) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive()) return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}

		int tick = entity.f_19797_;
		if (blend.tick != tick) {
			SpiderWallPose target = this.spiderWallTarget(entity, blend);
			if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			// Snaps to the target once the summed angle difference and the summed offset
			// difference are both below 0.002. This keeps the blend from creeping toward the
			// target forever.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F && Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
				blend.current = target;
			blend.tick = tick;
		}

		// Within a tick, partial (bounded to 0 through 1) weights previous against current.
		return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partial, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.m_14179_(weight, from.x(), to.x()), Mth.m_14179_(weight, from.z(), to.z()), Mth.m_14139_(weight, from.offsetX(), to.offsetX()), Mth.m_14139_(weight, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * Computes the wall target from three checks: activity, space below the box, and wall contact.
	 * After the active flag drops, the grace window covers three ticks. For example, active at
	 * tick 100 still computes at tick 103 but returns upright at tick 104. A tick counter that has
	 * gone backwards also returns upright.
	 */
	private SpiderWallPose spiderWallTarget(CentipedeEvictorEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		long tick = entity.f_19797_;
		if (!entity.isSpiderWallPoseActive()) {
			if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) return upright;
		} else {
			blend.lastActiveTick = tick;
		}

		AABB box = entity.m_20191_();
		Level level = entity.m_9236_();
		double clearance = box.m_82376_() * 0.5D;
		// down is what m_193135_ returns on the Y axis with limit -clearance. A value at or above
		// -1e-6, or a clearance of almost zero, gives the upright pose.
		double down = Shapes.m_193135_(Direction.Axis.Y, box, level.m_186434_(entity, box.m_82363_(0.0D, -clearance, 0.0D)), -clearance);
		if (clearance <= 1.0E-6D || down >= -1.0E-6D) return upright;

		// Tilt is -down divided by clearance, bounded to 0 through 1. For example, clearance 0.5
		// and down -0.25 give 0.5.
		float tilt = (float) Mth.m_14008_(-down / clearance, 0.0D, 1.0D);
		Direction face = entity.syncedSpiderWallFace();
		// The synced face takes priority. A contact search runs only without it, and is seeded
		// with the last face used.
		var contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			if (blend.lastWallTarget == null || tick < blend.lastContactTick || tick - blend.lastContactTick > 3L) return upright;
			// When contact is lost within three ticks, the last target is reused. It is weighted
			// by the current tilt over that target's magnitude, so a last x of 0.8 with tilt 0.4
			// uses weight 0.5.
			return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
		}

		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.m_122429_();
		int z = blend.wallFace.m_122431_();
		// The signs of x, then z, choose which box bound is measured from the entity's coordinate.
		// The distance grows by the contact gap when a contact was found.
		double edge = x > 0 ? box.f_82291_ - entity.m_20185_() : x < 0 ? entity.m_20185_() - box.f_82288_ : z > 0 ? box.f_82293_ - entity.m_20189_() : entity.m_20189_() - box.f_82290_;
		double distance = edge + (contact == null ? 0.0D : contact.gap());
		// Each component is the face direction times tilt. For example, face x = 1, tilt 0.5 and
		// distance 0.6 give (0.5, 0, 0.3, 0).
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	/**
	 * The shift is applied before the two rotations, so the model turns about its shifted
	 * position. A full x of 1 rotates it by 90 degrees.
	 */
	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null) return;
		stack.m_85837_(wall.offsetX(), 0.0D, wall.offsetZ());
		stack.m_252781_(Axis.f_252403_.m_252977_(90.0F * wall.x()));
		stack.m_252781_(Axis.f_252529_.m_252977_(-90.0F * wall.z()));
	}

	/**
	 * The push and pop keep the wall shift and rotation confined to this entity's draw, even if
	 * the superclass throws.
	 */
	@Override
	public void m_7392_(CentipedeEvictorEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		stack.m_85836_();
		try {
			applySpiderWallPose(stack, this.sampleSpiderWallPose(entity, partial));
			super.m_7392_(entity, yaw, partial, stack, buffers, light);
		} finally {
			stack.m_85849_();
		}
	}
}
