/*
 * Draws the scorpion striker through GeckoLib and also exports bone frames and default model
 * bounds through the two source interfaces. The visual scale from VisualScaleStrikerProcedure sets
 * both scale fields in preRender and scales the stack used for the bone export. A blend kept per
 * entity in a WeakHashMap offsets and tilts the whole pose in m_7392_ and geckoRendererBones, and
 * bends the yaw in applyRotations. actuallyRender can replace per-cube drawing with an
 * AnimatedWorldMesh capture or a cube geometry cache. gpuCapture, useShaderBoneCache and
 * geckoGlowMask are scoped to one draw and restored in finally blocks, so nested or re-rendered
 * passes see the outer values again.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.ScorpionStrikerEntity;
import net.lanvirel.entity.model.ScorpionStrikerModel;
import net.lanvirel.procedures.VisualScaleStrikerProcedure;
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

public class ScorpionStrikerRenderer extends GeoEntityRenderer<ScorpionStrikerEntity>
	implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only while actuallyRender runs with a selected mesh; while set, renderCubesOfBone
	 * feeds bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only during a first pass that has a render type and no glow mask, when
	 * AnimatedWorldMesh.usesIrisEntityBuffers() holds; it lets renderCubesOfBone try
	 * CubeGeometrySupport.renderBone first.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only inside geckoGlowPass. While it is set, both cached paths are turned off and
	 * renderCube drops cubes that GlowMaskSupport reports as not visible.
	 */
	private ResourceLocation geckoGlowMask;

	public ScorpionStrikerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScorpionStrikerModel());
		this.f_114477_ = 0.6F;
	}

	@Override
	public RenderType getRenderType(ScorpionStrikerEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, GeckoLib's default type is kept; otherwise the type is built by
		// m_110458_ from the texture returned by m_5478_.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(
			PoseStack poseStack,
			ScorpionStrikerEntity entity,
			BakedGeoModel model,
			MultiBufferSource bufferSource,
			VertexConsumer buffer,
			boolean isReRender,
			float partialTick,
			int packedLight,
			int packedOverlay,
			float red,
			float green,
			float blue,
			float alpha
	) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// The same value goes into both scale fields, so width and height always scale equally.
		float scale = (float) VisualScaleStrikerProcedure.execute(entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;

		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass, because re-renders draw on the stack that is already
		// scaled; a value of exactly 1 skips the no-op scale.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}

		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof ScorpionStrikerEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));

		PoseStack stack = new PoseStack();
		// The wall pose goes on first, as the outermost transform, just as m_7392_ applies it
		// before the normal render, so exported frames line up with the drawn model.
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float) VisualScaleStrikerProcedure.execute(entity);
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// Same clamp as the rider body logic: with a delta of 85, bodyYaw is headYaw-85, and since
		// 85*85=7225 is above 2500, 17 is added back, giving headYaw-68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity ridingEntity) {
			bodyYaw = Mth.m_14189_(partialTick, ridingEntity.f_20884_, ridingEntity.f_20883_);
			float yawDelta = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - yawDelta;
			if (yawDelta * yawDelta > 2500.0F)
				bodyYaw += yawDelta * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against its bed direction by its standing eye height minus
		// 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float eyeOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bedDirection.m_122429_() * eyeOffset, 0.0F, -bedDirection.m_122431_() * eyeOffset);
			}
		}
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// When hasEvaluatedIkPose returns true, bones are read in their current state and no
		// animation runs here. Otherwise the same AnimationState a normal render builds is
		// assembled and handleAnimations is run on it.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0.0F;
			float limbSwing = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				limbSwingAmount = Math.min(1.0F, limbSwingAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Example: velocity x 0.1 and z -0.05 gives (0.1+0.05)/2 = 0.075; justMoved also needs
			// a non-zero limb swing amount.
			float horizontalSpeed = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F;
			boolean justMoved = horizontalSpeed >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
			AnimationState<ScorpionStrikerEntity> state =
				new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, justMoved);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// Lifts every exported frame, the model frame included, by 0.01 on Y before the bones are
		// walked.
		stack.m_252880_(0.0F, 0.01F, 0.0F);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position of the entity; each frame stores its position as this origin
		// plus the transformed local point.
		Vec3 origin = new Vec3(
			Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
			Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
			Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// The requested names and their selected hierarchy limit which bones are walked and which
		// are recorded.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
			sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);

		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024 cap counts all entries together, model frame included, across every root.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an unmodifiable map with unspecified iteration order, so the
		// insertion order of the LinkedHashMap does not carry over.
		return Map.copyOf(result);
	}

	/**
	 * Walks bones depth first in GeckoLib's per-bone order (translate, pivot, rotate, scale) and
	 * records a frame at the pivot for requested bones. It then translates away from the pivot so
	 * that children inherit the parent's transform. The push and pop in try/finally keep the stack
	 * balanced even if a call throws. A walk stops at 1024 entries, at depth above 128, or at
	 * bones outside selectedBones; null sets mean no filtering.
	 */
	private static void geckoRendererWalk(
		PoseStack stack,
		GeoBone bone,
		Vec3 origin,
		Map<String, GeckoRendererBoneFrame> result,
		int hierarchyDepth,
		Set<String> requestedBones,
		Set<?> selectedBones
	) {
		if (result.size() >= 1024 ||
			hierarchyDepth > 128 || selectedBones != null &&
				!selectedBones.contains(bone))
			return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// The axes are transformed unit points minus the transformed origin, so they carry
				// rotation and scale; a bone scaled by 2 yields axes of length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
					origin.m_82520_(p.x, p.y, p.z),
					new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
					new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
					new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, hierarchyDepth + 1, requestedBones, selectedBones);
			}
		} finally {
			stack.m_85849_();
		}
	}

	/**
	 * The tilt weight is |x|+|z| capped at 1. A wall pose of x=1, z=0 gives wallYaw atan2(-1,0) =
	 * -90 degrees at full weight, and below 0.001 the wall is ignored.
	 */
	private float ultimateVisualYaw(ScorpionStrikerEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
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
	protected void applyRotations(
		ScorpionStrikerEntity entity,
		PoseStack poseStack,
		float ageInTicks,
		float rotationYaw,
		float partialTick
	) {
		// The yaw passes through ultimateVisualYaw, so both the drawn model and the exported
		// frames face the wall blend.
		super.applyRotations(entity, poseStack, ageInTicks, this.ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(
		PoseStack poseStack,
		ScorpionStrikerEntity animatable,
		BakedGeoModel model,
		RenderType renderType,
		MultiBufferSource bufferSource,
		VertexConsumer buffer,
		boolean isReRender,
		float partialTick,
		int packedLight,
		int packedOverlay,
		float red,
		float green,
		float blue,
		float alpha
	) {
		// The previous values are saved and restored in finally, so a nested render does not
		// clobber the outer draw state.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null &&
			AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null to enterDraw; whatever it returns is handed back to restoreDraw
		// once the draw is done.
		Entity ground = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			// A mesh is chosen only on a first pass that has a render type and no glow mask. If
			// select returns null, normal drawing proceeds.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null &&
				this.geckoGlowMask == null) {
				ResourceLocation resolvedTexture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh cachedMesh = AnimatedWorldMesh.select(
					model, animatable, renderType, resolvedTexture, bufferSource, alpha);
				if (cachedMesh != null) {
					this.gpuCapture = new AnimatedWorldMesh.Capture(
						cachedMesh, renderType == RenderType.m_110473_(resolvedTexture));
				}
			}
			// With a capture set, the bone drawing in super only samples poses, and the mesh is
			// submitted afterwards; submit needs bufferSource to be a
			// MultiBufferSource.BufferSource, or the cast throws.
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
				partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (this.gpuCapture != null) {
				this.gpuCapture.submit(
					renderType, (MultiBufferSource.BufferSource) bufferSource,
					packedLight, packedOverlay, red, green, blue, alpha);
			}
		} finally {
			this.gpuCapture = previousCapture;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(
		PoseStack poseStack,
		GeoBone bone,
		VertexConsumer buffer,
		int packedLight,
		int packedOverlay,
		float red,
		float green,
		float blue,
		float alpha
	) {
		// Bone paths are tried in order: mesh capture, then the shader bone cache when it reports
		// success, then GeckoLib's own cube loop.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(
			bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof ScorpionStrikerEntity entity))
			return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = VisualScaleStrikerProcedure.execute(entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The mask is set only for the duration of draw, and the previous mask comes back even if draw
	 * throws, so nested passes restore the outer mask.
	 */
	public void geckoGlowPass(ResourceLocation glowMask, Runnable draw) {
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = glowMask;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(
		PoseStack poseStack,
		GeoCube cube,
		VertexConsumer buffer,
		int packedLight,
		int packedOverlay,
		float red,
		float green,
		float blue,
		float alpha
	) {
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport drew the cube, and GeckoLib's drawing is
		// skipped.
		if (CubeGeometrySupport.render(
			cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * x and z are signed tilt fractions along the wall's X or Z step, and the offsets are
	 * translations in blocks.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Blend state for one entity: tick stops more than one update per game tick, previous and
	 * current bound the per-frame interpolation, and the remaining fields let a lost contact fade
	 * out over 3 ticks.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entry go away once its entity is no longer strongly reachable elsewhere.
	 */
	private final WeakHashMap<ScorpionStrikerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * Returns null when no tilt applies. Once per tick, current moves 20% toward the target and
	 * snaps to it within 0.002; the result interpolates previous to current by the clamped partial
	 * tick. From 0 toward 1, current runs 0.2, 0.36, 0.488. The entry is dropped once both target
	 * and current are upright.
	 */
	private SpiderWallPose sampleSpiderWallPose(ScorpionStrikerEntity entity, float partialTick) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}
		int tick = entity.f_19797_;
		if (blend.tick != tick) {
			SpiderWallPose target = spiderWallTarget(entity, blend);
			if (target.x() == 0.0F && target.z() == 0.0F && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.20F);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F &&
				Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partialTick, 0.0F, 1.0F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(
			Mth.m_14179_(weight, from.x(), to.x()),
			Mth.m_14179_(weight, from.z(), to.z()),
			Mth.m_14139_(weight, from.offsetX(), to.offsetX()),
			Mth.m_14139_(weight, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * Builds the pose wanted this tick. Inactive entities keep their last pose for up to 3 ticks
	 * after they were last active, unless m_6084_ is false or m_20159_ is true.
	 */
	private SpiderWallPose spiderWallTarget(ScorpionStrikerEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
		long tick = entity.f_19797_;
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.m_6084_() || entity.m_20159_() ||
			tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L)
			return upright;
		AABB bounds = entity.m_20191_();
		Level level = entity.m_9236_();
		// tilt is -towardGround / centre, clamped to 0..1; with centre 0.5 and towardGround -0.25
		// it is 0.5. An empty probe or a degenerate box returns upright.
		double centre = bounds.m_82376_() * 0.5D;
		double towardGround = Shapes.m_193135_(Direction.Axis.Y, bounds,
			level.m_186434_(entity, bounds.m_82363_(0.0D, -centre, 0.0D)), -centre);
		if (centre <= 1.0E-6D || towardGround >= -1.0E-6D)
			return upright;
		float tilt = (float) Mth.m_14008_(-towardGround / centre, 0.0D, 1.0D);
		// Prefer the synced face; only probe locally when none is synced.
		Direction contactFace = entity.syncedSpiderWallFace();
		ScorpionStrikerEntity.SpiderWallContact contact = contactFace == null
			? entity.findSpiderWallContact(blend.wallFace) : null;
		if (contactFace == null && contact == null) {
			// Without a face, the last wall target fades for up to 3 ticks, weighted by tilt over
			// its own |x|+|z|.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L) {
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1.0F, tilt /
					Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			}
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = contactFace == null ? contact.direction() : contactFace;
		int x = blend.wallFace.m_122429_();
		int z = blend.wallFace.m_122431_();
		// The gap runs from the entity centre to the side of the box facing the wall, plus any
		// probed contact gap.
		double gap = x > 0 ? bounds.f_82291_ - entity.m_20185_() :
			x < 0 ? entity.m_20185_() - bounds.f_82288_ :
			z > 0 ? bounds.f_82293_ - entity.m_20189_() :
			entity.m_20189_() - bounds.f_82290_;
		gap += contact == null ? 0.0D : contact.gap();
		// Example: face step x=1, gap 0.4, tilt 0.5 gives pose (0.5, 0, 0.2, 0).
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * gap * tilt, z * gap * tilt);
		return blend.lastWallTarget;
	}

	/**
	 * A null pose leaves the stack as it is; otherwise the offset comes first, then rotations of
	 * 90*x and -90*z degrees, so x=1 gives a full 90-degree turn.
	 */
	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose pose) {
		if (pose == null)
			return;
		poseStack.m_85837_(pose.offsetX(), 0.0D, pose.offsetZ());
		poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F * pose.x()));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F * pose.z()));
	}

	@Override
	public void m_7392_(
		ScorpionStrikerEntity entity,
		float entityYaw,
		float partialTicks,
		PoseStack poseStack,
		MultiBufferSource buffer,
		int packedLight
	) {
		// The push and pop around the whole render keep the wall transform from leaking into
		// whatever is drawn next on this stack.
		poseStack.m_85836_();
		try {
			applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTicks));
			super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
		} finally {
			poseStack.m_85849_();
		}
	}

}
