/*
 * Draws the flat spider entity through GeckoLib, tipping and shifting it toward a wall, and
 * reports per-bone world frames and default bounds to other code. Wall state for each entity lives
 * in a weak map. sampleSpiderWallPose advances that state once per tick. The same pose is applied
 * in the outer render override, in geckoRendererBones, and in the yaw passed to applyRotations.
 * actuallyRender sets up a per-draw GPU mesh capture or shader bone cache, which renderCubesOfBone
 * consults, and restores the earlier values afterwards. geckoGlowPass sets a mask that renderCube
 * uses to skip cubes, and while it is set neither capture nor cache is used.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderFlatEntity;
import net.lanvirel.entity.layer.SpiderFlatLayer;
import net.lanvirel.entity.model.SpiderFlatModel;
import net.lanvirel.procedures.ResizeFlatProcedure;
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

public class SpiderFlatRenderer extends GeoEntityRenderer<SpiderFlatEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only while one actuallyRender call is running; while it is set, renderCubesOfBone
	 * hands each bone to it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set per draw in actuallyRender and restored afterwards; it lets renderCubesOfBone try
	 * CubeGeometrySupport before the GeckoLib path.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass; it turns off GPU capture and the shader cache and
	 * filters cubes in renderCube.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;

	public SpiderFlatRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderFlatModel());
		this.f_114477_ = 0f;
		this.addRenderLayer(new SpiderFlatLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderFlatEntity animatable, net.minecraft.resources.ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, GeckoLib's default type is kept; otherwise the type is built from
		// the entity texture by m_110458_.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderFlatEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		animatable.m_9236_();
		animatable.m_20185_();
		animatable.m_20186_();
		animatable.m_20189_();
		// The procedure result becomes one uniform scale, stored in both GeckoLib scale fields
		// before the parent preRender runs.
		float visualScale = (float) ResizeFlatProcedure.execute(animatable);
		this.scaleHeight = visualScale;
		this.scaleWidth = visualScale;
		float previewScale = animatable.geckoPreviewScale();
		// Applied only when isReRender is false, so a preview scale of 0.5 multiplies the stack
		// once and not again on each re-render pass.
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green,
				blue, alpha);
	}


	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderFlatEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float) ResizeFlatProcedure.execute(entity);
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// limited to -85..85. Past 50 degrees (2500 is 50 squared) the body turns by a fifth of
		// the offset; an offset of 60 gives bodyYaw = headYaw - 48, so netHeadYaw is 48.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingEntity) {
			bodyYaw = Mth.m_14189_(partialTick, livingEntity.f_20884_, livingEntity.f_20883_);
			float clampedYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clampedYaw;
			if (clampedYaw * clampedYaw > 2500f)
				bodyYaw += clampedYaw * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity with a bed direction is moved along that direction by its standing eye
		// height less 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float eyeHeight = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bedDirection.m_122429_() * eyeHeight, 0.0F, -bedDirection.m_122431_() * eyeHeight);
			}
		}
		// The override below routes bodyYaw through the wall blend, so these frames use the same
		// yaw as the drawn model.
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// When an IK pose has been evaluated, animation is not run again here, so the bones keep
		// their current transforms.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0f;
			float limbSwing = 0f;
			// Limb swing stays zero while sitting or when m_6084_ is false; it is tripled when
			// m_6162_ is true, and its amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				limbSwingAmount = Math.min(1f, limbSwingAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Averages the absolute x and z velocity against the motion threshold; x 0.1 and z
			// 0.05 give 0.075. A zero swing amount always means not moving.
			boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<SpiderFlatEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
			this.getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState);
		}
		// The 0.01 lift is pushed before any frame is read, so every collected frame includes it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated entity position; each bone origin is added to it, which turns the
		// stack-relative positions into world positions.
		Vec3 sourceOrigin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, sourceOrigin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		// Narrows the walk to the bones that lead to requested names; the walk skips any bone
		// outside this set together with its subtree.
		Set<GeoBone> selectedHierarchy = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone topBone : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, topBone, sourceOrigin, result, 0, requestedBones, selectedHierarchy);
		}
		// The 1024 cap is checked before each top-level bone and inside the walk, so one large
		// tree cannot grow the map further.
		return Map.copyOf(result);
	}

	/**
	 * Recursive depth-first walk that mirrors GeckoLib's bone transform order. Push and pop sit in
	 * a finally block, so the stack stays balanced if a transform throws. Depth is limited to 128.
	 * When requestedBones is null, every visited bone is recorded. Each frame keeps the origin
	 * plus three axis vectors, each taken as a transformed unit point minus the origin, so they
	 * carry scale: under a uniform scale of 2 each axis has length 2.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 sourceOrigin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requestedBones, Set<?> selectedHierarchy) {
		if (result.size() >= 1024 || depth > 128 || selectedHierarchy != null && !selectedHierarchy.contains(bone))
			return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f matrix = stack.m_85850_().m_252922_();
				Vector3f origin = matrix.transformPosition(new Vector3f());
				Vector3f xAxis = matrix.transformPosition(new Vector3f(1, 0, 0));
				Vector3f yAxis = matrix.transformPosition(new Vector3f(0, 1, 0));
				Vector3f zAxis = matrix.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(sourceOrigin.m_82520_(origin.x, origin.y, origin.z), new Vec3(xAxis.x - origin.x, xAxis.y - origin.y, xAxis.z - origin.z), new Vec3(yAxis.x - origin.x, yAxis.y - origin.y, yAxis.z - origin.z), new Vec3(zAxis.x - origin.x, zAxis.y - origin.y, zAxis.z - origin.z));
				// A later bone with the same name replaces an earlier entry in the map.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children are visited, as in rendering, so
			// children start from the bone's transformed origin and not its pivot.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, sourceOrigin, result, depth + 1, requestedBones, selectedHierarchy);
			}
		} finally {
			stack.m_85849_();
		}
	}

	/**
	 * When AWC is active, the vanilla yaw passes through unchanged. Otherwise the sampled yaw is
	 * pulled toward the yaw that faces the wall, weighted by tilt strength: x=1, z=0 gives
	 * strength 1 and wallYaw = atan2(-1, 0) = -90 degrees.
	 */
	private float ultimateVisualYaw(SpiderFlatEntity entity, float partialTick, float vanillaYaw) {
		if (entity.geckoAwcActive()) return vanillaYaw;
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float strength = Math.min(1f, Math.abs(wall.x()) + Math.abs(wall.z()));
			if (strength > 0.001f) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				yaw = Mth.m_14189_(strength, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderFlatEntity entity, PoseStack stack, float ageInTicks,
		float vanillaYaw, float partialTick) {
		super.applyRotations(entity, stack, ageInTicks,
			this.ultimateVisualYaw(entity, partialTick, vanillaYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderFlatEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The previous values are saved and restored in finally, so a nested actuallyRender call
		// from a layer re-render cannot leave its capture or cache state behind.
		AnimatedWorldMesh.Capture previousCapture = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
			&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// AnimationGroundSupport gets the entity only on the main pass and null on re-renders; the
		// value it returns is restored at the end.
		net.minecraft.world.entity.Entity previousAnimationGround = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				net.minecraft.resources.ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh captured = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// The second argument is true when the draw type equals the one m_110473_ builds
				// from the same texture.
				if (captured != null) gpuCapture = new AnimatedWorldMesh.Capture(captured, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submission comes after the parent call, because the parent's bone traversal is what
			// fills the capture through renderCubesOfBone. A capture requires buffers to be a
			// BufferSource.
			if (gpuCapture != null) gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previousCapture;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(previousAnimationGround);
		}
	}


	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light,
			int overlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) { gpuCapture.sample(bone, stack); return; }
		// The cache path ends the call only when renderBone returns true; otherwise the usual
		// GeckoLib cube rendering runs.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof SpiderFlatEntity entity))
			return new double[]{0, 0, 0};
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = ResizeFlatProcedure.execute(entity);
		software.bernie.geckolib.cache.object.BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}


	/** Runs the draw with only the cubes visible in the given glow mask texture. */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		net.minecraft.resources.ResourceLocation previous = geckoGlowMask;
		// The earlier mask is restored in finally, so nested passes and exceptions leave the outer
		// mask in place.
		try { geckoGlowMask = texture; draw.run(); } finally { geckoGlowMask = previous; }
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Cubes not visible in the mask are dropped. A true result from CubeGeometrySupport means
		// the cube was drawn, so the parent is skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

	/**
	 * x and z are tilt weights along the wall direction, each the direction component times a
	 * vertical factor in 0..1; the offsets are the horizontal shift in blocks.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

	/**
	 * Per-entity easing state. tick starts at Integer.MIN_VALUE, so the first sample always
	 * advances. lastActiveTick and lastContactTick drive three-tick grace windows, and previous
	 * and current bound the partial-tick interpolation.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE, lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entry go once the entity is otherwise unreachable; sampleSpiderWallPose
	 * also removes entries when the pose settles upright.
	 */
	private final java.util.WeakHashMap<SpiderFlatEntity, SpiderWallBlend> spiderWallBlends = new java.util.WeakHashMap<>();

	/** Eases the wall pose toward its target once per tick and interpolates it by the partial tick. */
	private SpiderWallPose sampleSpiderWallPose(SpiderFlatEntity entity, float partial) {
		// An inactive entity with no entry returns null without creating state.
		SpiderWallBlend blend = spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive()) return null;
			blend = new SpiderWallBlend();
			spiderWallBlends.put(entity, blend);
		}
		int tick = entity.f_19797_;
		// State advances at most once per tick, so several samples in one frame only interpolate
		// and do not speed up the easing.
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			// Once the target and the current pose are both upright, the entry is removed and null
			// tells callers to skip the wall transform.
			if (target.x() == 0f && target.z() == 0f
				&& blend.current.x() == 0f && blend.current.z() == 0f) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			// Eases 20% of the way each tick: x going from 0 to 1 runs 0.2, 0.36, 0.488, and it
			// snaps to the target once the summed differences fall below 0.002.
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
				&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current,
			Mth.m_14036_(partial, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float t) {
		return new SpiderWallPose(Mth.m_14179_(t, from.x(), to.x()),
			Mth.m_14179_(t, from.z(), to.z()),
			Mth.m_14139_(t, from.offsetX(), to.offsetX()),
			Mth.m_14139_(t, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(SpiderFlatEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0.0, 0.0);
		long tick = entity.f_19797_;
		// After activity stops, a target is still worked out for three more ticks, unless m_6084_
		// is false or m_20159_ is true. A tick that runs backward returns upright.
		if (entity.isSpiderWallPoseActive()) blend.lastActiveTick = tick;
		else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick
			|| blend.lastActiveTick < tick - 3L) return upright;
		// Probe downward by half the box height to find how far the entity is off the ground.
		AABB bounds = entity.m_20191_();
		Level level = entity.m_9236_();
		double probe = bounds.m_82376_() * 0.5;
		// Probes down by half the box height. A probe of 0.5 with clearGround -0.25 gives vertical
		// 0.5; a result at or near zero returns upright.
		double clearGround = Shapes.m_193135_(Direction.Axis.Y, bounds,
			level.m_186434_(entity, bounds.m_82363_(0.0, -probe, 0.0)), -probe);
		if (probe <= 1.0E-6 || clearGround >= -1.0E-6) return upright;
		float vertical = (float) Mth.m_14008_(-clearGround / probe, 0.0, 1.0);
		Direction face = entity.syncedSpiderWallFace();
		// A synced face comes first; a contact search, using the last face as a hint, runs only
		// when there is none.
		SpiderFlatEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// Without wall contact, keep the last wall target scaled by the tilt for up to three ticks.
			if (blend.lastWallTarget == null || tick < blend.lastContactTick || tick - blend.lastContactTick > 3L) return upright;
			// Keeps the last target's direction but rescales it so its strength equals the current
			// vertical: a last x of 0.8 with vertical 0.4 gives weight 0.5 and x 0.4.
			return blendSpiderWall(upright, blend.lastWallTarget,
				Math.min(1f, vertical / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.m_122429_(), z = blend.wallFace.m_122431_();
		// Distance from the entity's position to the box edge facing the wall.
		double boundaryDistance = x > 0 ? bounds.f_82291_ - entity.m_20185_()
			: x < 0 ? entity.m_20185_() - bounds.f_82288_
			: z > 0 ? bounds.f_82293_ - entity.m_20189_() : entity.m_20189_() - bounds.f_82290_;
		double horizontalDistance = boundaryDistance + (contact == null ? 0.0 : contact.gap());
		// For a +x face with vertical 0.5, half-width 0.35 and gap 0.05, this gives x 0.5 and
		// offsetX 0.2.
		blend.lastWallTarget = new SpiderWallPose(x * vertical, z * vertical,
			x * horizontalDistance * vertical, z * horizontalDistance * vertical);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null) return;
		// Translates first and then turns by 90 degrees times x and -90 degrees times z, so full
		// strength stands the model at a right angle to the ground.
		stack.m_85837_(wall.offsetX(), 0.0, wall.offsetZ());
		stack.m_252781_(Axis.f_252403_.m_252977_(90f * wall.x()));
		stack.m_252781_(Axis.f_252529_.m_252977_(-90f * wall.z()));
	}

	@Override
	public void m_7392_(SpiderFlatEntity entity, float rotationYaw, float partialTicks, PoseStack stack, MultiBufferSource buffer, int packedLight) {
		// Push and pop keep the wall transform inside this entity's draw, even if the parent
		// render throws.
		stack.m_85836_();
		try {
			applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTicks));
			super.m_7392_(entity, rotationYaw, partialTicks, stack, buffer, packedLight);
		} finally {
			stack.m_85849_();
		}
	}

}
