/*
 * Renders the spider prowler as a GeckoLib entity scaled by 7.5, leaning it onto walls it climbs
 * and exporting world-space bone frames for other code to read. A per-entity wall blend, sampled
 * once per tick, feeds three consumers: the draw pose in m_7392_, the yaw in applyRotations and
 * the bone export in geckoRendererBones, so the bone frames follow the same wall transform as the
 * drawn model. actuallyRender sets per-draw state (GPU capture, shader bone cache, glow mask) that
 * the cube and bone hooks read, and restores it afterwards.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderProwlerEntity;
import net.lanvirel.entity.layer.SpiderProwlerLayer;
import net.lanvirel.entity.model.SpiderProwlerModel;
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

public class SpiderProwlerRenderer extends GeoEntityRenderer<SpiderProwlerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only for the length of one actuallyRender call; while it is non-null, bones are sampled
	 * into it instead of being drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Chosen per draw in actuallyRender and read by renderCubesOfBone; restored to its prior value
	 * when the draw ends.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass; it turns off the GPU and shader paths and filters cubes
	 * in renderCube.
	 */
	private ResourceLocation geckoGlowMask;
	public SpiderProwlerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderProwlerModel());
		this.f_114477_ = 0f;
		this.addRenderLayer(new SpiderProwlerLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderProwlerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	/**
	 * scaleHeight and scaleWidth are fixed at 7.5 before super.preRender runs. The preview factor
	 * goes onto the pose stack only on the first pass, not on re-renders.
	 */
	@Override
	public void preRender(PoseStack poseStack, SpiderProwlerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
						  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 7.5f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Returning zero gives GeckoLib's death rotation nothing to turn toward, so a dying prowler
	 * keeps its pose.
	 */
	@Override
	protected float getDeathMaxRotation(SpiderProwlerEntity entityLivingBaseIn) {
		return 0.0F;
	}

	/**
	 * Rebuilds the model transform off-screen in the same order as the draw: wall pose, then the
	 * 7.5 scale, then body rotation. It then walks the baked bones and records a frame for each
	 * requested bone.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderProwlerEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		float visualScale = 7.5f;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);

		// Worked example for the riding case: headYaw 100 and vehicle bodyYaw 20 give a difference
		// of 80, which stays inside ±85, so bodyYaw becomes 20. Because 80² = 6400 is over 2500,
		// bodyYaw gains 16 and ends at 36, leaving netHeadYaw at 64.
		boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// When a bed direction is known, the stack is shifted against it by the standing
				// value from m_20236_ minus 0.1.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
			}
		}
		this.applyRotations(entity, stack, (float) entity.f_19797_ + partialTick, bodyYaw, partialTick);

		// Animations run here only if no IK pose has been evaluated for this entity yet, so bone
		// transforms reflect the current state without being computed twice.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbAmount = 0f;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0f;
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// The mean of |vx| and |vz| must reach the motion threshold, and limbAmount must be
			// nonzero. For example, vx 0.1 and vz 0.04 give 0.07, which is compared with the
			// threshold.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0f >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0f;
			AnimationState<SpiderProwlerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed in negated, relative to the body yaw worked out above.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}

		// The small lift is applied after animation and before any frame is read, so every
		// exported frame shares it.
		stack.m_252880_(0f, 0.01f, 0f);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The origin is interpolated between the previous and current positions, so frames move
		// smoothly between ticks.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);

		// selectedHierarchy limits the walk to bones that lead to a requested name, and each root
		// loop stops once 1024 frames are stored.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Pushes one pose per bone and pops it in finally, so the stack stays balanced even on the
	 * early returns inside the child loop. Recursion stops past depth 128 or at 1024 entries; a
	 * null requested or selected set means no filtering.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128)
			return;
		if (selected != null && !selected.contains(bone))
			return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				// Each axis is a transformed unit vector minus the transformed origin, so it
				// carries both rotation and scale. Under the 7.5 scale alone, for example, each
				// axis has length 7.5.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot before the children keeps the same order GeckoLib uses, so child
			// bones start from this bone's frame, not from its pivot.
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

	/**
	 * Blends the sampled yaw toward the direction the wall lean faces, weighted by how much lean
	 * there is. For x=1, z=0 the tilt is 1 and atan2(-1, 0) gives -90°, so the yaw becomes -90
	 * outright.
	 */
	private float ultimateVisualYaw(SpiderProwlerEntity entity, float partialTick, float vanillaYaw) {
		if (entity.geckoAwcActive()) return vanillaYaw;
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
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
	protected void applyRotations(SpiderProwlerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		super.applyRotations(entity, stack, age, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	/**
	 * Each field it changes is saved first and restored in finally, so nested renders, such as
	 * layer re-renders, see their caller's state again afterwards.
	 */
	@Override
	public void actuallyRender(PoseStack stack, SpiderProwlerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null
				&& this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null, so only the main draw registers the entity; the returned value is
		// handed back to restoreDraw.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// A capture is made only when select returns a mesh. super.actuallyRender then
				// fills it through renderCubesOfBone, and it is submitted afterwards. That submit
				// call needs buffers to be a MultiBufferSource.BufferSource, or the cast fails.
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

	/**
	 * Order of precedence: an active capture takes the bone's pose and draws nothing, then the
	 * shader bone cache if it handles the bone, then the default cube drawing.
	 */
	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue,
			float alpha) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	/**
	 * Any other entity gets a zero array of length 3. Otherwise the baked model's bounds are
	 * scaled by the same 7.5 used for drawing.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof SpiderProwlerEntity entity))
			return new double[3];
		double scale = 7.5;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}


	/**
	 * The mask applies only while draw runs and is restored even if draw throws, so nested passes
	 * get their outer mask back.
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

	/**
	 * While a glow mask is active, cubes that GlowMaskSupport reports as not visible in it are
	 * skipped before any drawing path is tried.
	 */
	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

	/**
	 * x and z are lean fractions along the wall face's axis, within -1 to 1; offsetX and offsetZ
	 * move the body toward the wall.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

	/**
	 * Weak keys let an entry go once its entity is no longer referenced elsewhere.
	 */
	private final WeakHashMap<SpiderProwlerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * A blend is created only when the wall pose is active. It advances at most once per tick,
	 * however many times a frame calls in, and the result is interpolated between previous and
	 * current by partial tick.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderProwlerEntity entity, float partial) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.f_19797_;
		if (blend.tick != tick) {
			SpiderWallPose target = this.spiderWallTarget(entity, blend);
			// The entry is dropped only when both target and current are exactly upright. That can
			// happen only because of the snap below, since repeated 20% steps alone would keep
			// shrinking toward zero without reaching it.
			if (target.x() == 0f && target.z() == 0f
					&& blend.current.x() == 0f && blend.current.z() == 0f) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Each tick closes 20% of the gap. From 0 toward x=1 this gives 0.2, then 0.36, then
			// 0.488.
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX())
							+ Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partial, 0f, 1f));
	}

	/**
	 * tick starts at Integer.MIN_VALUE so the first sample always advances the blend; previous and
	 * current start upright.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		SpiderWallPose current = this.previous;
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.m_14179_(weight, from.x(), to.x()), Mth.m_14179_(weight, from.z(), to.z()),
				Mth.m_14139_(weight, from.offsetX(), to.offsetX()), Mth.m_14139_(weight, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * Works out the lean the body should have this tick. The lean is kept for up to three ticks
	 * after the active flag drops, and upright is returned when the entity is not alive by
	 * m_6084_, when m_20159_ holds, or when the tick count has gone backwards.
	 */
	private SpiderWallPose spiderWallTarget(SpiderProwlerEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		long tick = entity.f_19797_;
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick
				|| blend.lastActiveTick < tick - 3L)
			return upright;
		AABB box = entity.m_20191_();
		Level level = entity.m_9236_();
		double clearance = box.m_82376_() * 0.5;
		// down is how far the box can move along Y, after collisions, against a probe of
		// -clearance. A result near zero means something is right below, so the body stays
		// upright.
		double down = Shapes.m_193135_(Direction.Axis.Y, box, level.m_186434_(entity, box.m_82363_(0.0, -clearance, 0.0)), -clearance);
		if (clearance <= 1.0E-6 || down >= -1.0E-6)
			return upright;
		// Tilt is the fraction of the probe that is free. With clearance 0.5, down -0.5 gives 1
		// and down -0.25 gives 0.5.
		float tilt = (float) Mth.m_14008_(-down / clearance, 0.0, 1.0);
		Direction face = entity.syncedSpiderWallFace();
		var contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// Without a wall contact, keep the last wall target for up to three ticks
			// so a brief miss does not snap the body upright.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1f, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
			return upright;
		}
		// A synced face takes precedence; otherwise the contact search starts from the last face
		// found.
		blend.lastContactTick = tick;
		blend.wallFace = face != null ? face : contact.direction();
		int x = blend.wallFace.m_122429_();
		int z = blend.wallFace.m_122431_();
		// edge is the distance from the entity's position to the box side facing the wall, along
		// the face's axis.
		double edge = x > 0 ? box.f_82291_ - entity.m_20185_()
				: x < 0 ? entity.m_20185_() - box.f_82288_
				: z > 0 ? box.f_82293_ - entity.m_20189_() : entity.m_20189_() - box.f_82290_;
		// The synced face gives the direction; a local contact adds its gap to the box edge.
		double distance = edge + (contact != null ? contact.gap() : 0.0);
		// Example: an east face (x=1) with edge 0.7, gap 0.1 and tilt 1 gives lean x=1 and
		// offsetX=0.8.
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	/**
	 * Translates first, then rotates 90·x and -90·z degrees about two axes, so the lean pivots
	 * around the shifted point; a null pose leaves the stack unchanged.
	 */
	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null) return;
		stack.m_85837_(wall.offsetX(), 0, wall.offsetZ());
		stack.m_252781_(Axis.f_252403_.m_252977_(90f * wall.x()));
		stack.m_252781_(Axis.f_252529_.m_252977_(-90f * wall.z()));
	}

	/**
	 * The wall pose is pushed around the whole inherited render, so name tags and layers lean with
	 * the body, and it is popped even on failure.
	 */
	@Override
	public void m_7392_(SpiderProwlerEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
		stack.m_85836_();
		try {
			applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
			super.m_7392_(entity, yaw, partial, stack, buffers, light);
		} finally {
			stack.m_85849_();
		}
	}
}
