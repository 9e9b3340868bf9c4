/*
 * Draws the spider goliath through GeckoLib and also reports its animated bone frames and default
 * bounds to other renderer code. A wall pose is kept per entity in a weak map and advanced at most
 * once per entity tick. It supplies an offset and a tilt that both m_7392_ and the bone-frame
 * sampler apply before the GeckoLib rotations. actuallyRender can open a GPU capture so that
 * renderCubesOfBone samples bone transforms instead of emitting cubes, and geckoGlowPass sets a
 * mask that renderCube uses to skip cubes. The capture, the shader-cache flag and the glow mask
 * are renderer-wide fields, saved before each nested call and restored after it.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderGoliathEntity;
import net.lanvirel.entity.layer.SpiderGoliathLayer;
import net.lanvirel.entity.model.SpiderGoliathModel;
import net.lanvirel.procedures.SpiderGoliathEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class SpiderGoliathRenderer extends GeoEntityRenderer<SpiderGoliathEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	// Active only for the duration of one GPU-capture pass; renderCubesOfBone consults
	// it to sample the GeckoLib transforms instead of emitting vanilla geometry.
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * When true, renderCubesOfBone first offers each bone to CubeGeometrySupport.renderBone. It is
	 * recomputed on each actuallyRender call and restored when that call ends.
	 */
	private boolean useShaderBoneCache;
	// When set, a glowing overlay pass is in progress for this mask texture and cube
	// visibility is filtered per cube (null = normal geometry pass).
	private ResourceLocation geckoGlowMask;

	/**
	 * When m_20145_ is true the GeckoLib default type is kept; otherwise RenderType.m_110458_ is
	 * built from this renderer's texture for the entity.
	 */
	@Override
	public RenderType getRenderType(SpiderGoliathEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	/**
	 * Registers SpiderGoliathLayer on this renderer and sets f_114477_ to 1.5.
	 */
	public SpiderGoliathRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderGoliathModel());
		f_114477_ = 1.5f;
		this.addRenderLayer(new SpiderGoliathLayer(this));
	}

	/**
	 * The visual-scale procedure's result goes into both scaleHeight and scaleWidth, so GeckoLib
	 * scales the model uniformly. The preview scale is applied only on the first pass, never on
	 * re-render passes, and a preview scale of exactly 1 skips the call.
	 */
	@Override
	public void preRender(PoseStack poseStack, SpiderGoliathEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float factor = (float) SpiderGoliathEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = factor;
		this.scaleWidth = factor;
		float previewScale = entity.geckoPreviewScale();
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * A maximum of zero keeps the body from rotating as it dies.
	 */
	@Override
	protected float getDeathMaxRotation(SpiderGoliathEntity entityLivingBaseIn) {
		return 0.0f;
	}

	/**
	 * Rebuilds on a fresh PoseStack the transform chain the draw path uses: wall offset and tilt,
	 * visual scale, rotations, then each bone. Keys are MODEL_FRAME plus bone names, with at most
	 * 1024 entries. Other entity types, or a non-finite scale, give an empty map.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderGoliathEntity entity)) return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack wallPose = new PoseStack();
		SpiderWallPose wallHierarchyPose = this.sampleSpiderWallPose(entity, partialTick);
		applySpiderWallPose(wallPose, wallHierarchyPose);
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float factor = (float) SpiderGoliathEntityVisualScaleProcedure.execute(entity);
		// A NaN or infinite scale would make every matrix and frame non-finite, so nothing is
		// reported.
		if (!Float.isFinite(factor)) return Map.of();
		wallPose.m_85841_(factor, factor, factor);
		boolean isSitting = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float yBodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float yHeadRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = yHeadRot - yBodyRot;
		// When riding a living vehicle that seats its rider, the body follows the vehicle and the
		// head is held within 85 degrees of it. For example, head 100 and vehicle body 0 clamp to
		// 85, giving body 15. Since 85² exceeds 2500 the body gains 17, becoming 32, and
		// netHeadYaw becomes 68.
		if (isSitting && entity.m_20202_() instanceof LivingEntity livingEntity) {
			yBodyRot = Mth.m_14189_(partialTick, livingEntity.f_20884_, livingEntity.f_20883_);
			float yawDiff = yHeadRot - yBodyRot;
			float clampedYaw = Mth.m_14036_(Mth.m_14177_(yawDiff), -85.0F, 85.0F);
			yBodyRot = yHeadRot - clampedYaw;
			if (clampedYaw * clampedYaw > 2500.0F) {
				yBodyRot += clampedYaw * 0.2F;
			}
			netHeadYaw = yHeadRot - yBodyRot;
		}
		// A sleeping entity is shifted against its bed direction by its standing eye height minus
		// 0.1.
		if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float eyeHeight = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				wallPose.m_252880_(-bedDirection.m_122429_() * eyeHeight, 0.0F, -bedDirection.m_122431_() * eyeHeight);
			}
		}
		// This goes through the override below, so the sampled frames use the same wall-adjusted
		// yaw as drawing.
		applyRotations(entity, wallPose, entity.f_19797_ + partialTick, yBodyRot, partialTick);
		// Animations are only advanced here when no evaluated IK pose exists; otherwise the bones
		// are read as they stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0.0F;
			float limbSwing = 0.0F;
			if (!isSitting && entity.m_6084_()) {
				limbSwingAmount = Math.min(1.0F, entity.f_267362_.m_267711_(partialTick));
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) limbSwing *= 3.0F;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			net.minecraft.world.phys.Vec3 movement = entity.m_20184_();
			// Counts as moving when the mean of the absolute X and Z motion reaches the threshold
			// and limb swing amount is non-zero.
			boolean isMoving = (float) (Math.abs(movement.f_82479_) + Math.abs(movement.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
			AnimationState<SpiderGoliathEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(isSitting, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState);
		}

		// A 0.01 lift is applied after the rotations and before any bone transform.
		wallPose.m_252880_(0, 0.01F, 0);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The origin is interpolated between the previous and current position, so frames match
		// the partial-tick position being drawn.
		net.minecraft.world.phys.Vec3 worldOrigin = new net.minecraft.world.phys.Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(wallPose, worldOrigin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		// The walk is restricted to this set; a null set lets it visit the whole tree.
		Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			if (result.size() >= 1024) break;
			geckoRendererWalk(wallPose, bone, worldOrigin, result, 0, requestedBones, selectedBones);
		}
		return Map.copyOf(result);
	}

	/**
	 * Walks bones depth-first, applying each bone's translation, pivot, rotation and scale in that
	 * order, then undoing the pivot before its children so they inherit the bone's transform. Each
	 * requested bone records its world position and three axis vectors, taken as transformed unit
	 * points minus the transformed origin. A uniform scale of 2 with translation (1,0,0) gives an
	 * X axis of (3,0,0) minus (1,0,0), or (2,0,0), so axis length carries the scale. A null
	 * requested set records every visited bone.
	 */
	private static void geckoRendererWalk(PoseStack pose, GeoBone bone, net.minecraft.world.phys.Vec3 origin, Map<String, GeckoRendererBoneFrame> out, int depth, Set<String> requestedBones, Set<?> selectedBones) {
		if (out.size() >= 1024 || depth > 128 || selectedBones != null && !selectedBones.contains(bone)) return;
		// Paired with the call in finally, so the stack returns to its entry depth even when the
		// child loop returns early.
		pose.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(pose, bone);
			RenderUtils.translateToPivotPoint(pose, bone);
			RenderUtils.rotateMatrixAroundBone(pose, bone);
			RenderUtils.scaleMatrixForBone(pose, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				org.joml.Matrix4f matrix = pose.m_85850_().m_252922_();
				org.joml.Vector3f p = matrix.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = matrix.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = matrix.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = matrix.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x(), p.y(), p.z()), new net.minecraft.world.phys.Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()), new net.minecraft.world.phys.Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()), new net.minecraft.world.phys.Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				// Non-finite frames are dropped rather than stored.
				if (frame.finite()) out.put(bone.getName(), frame);
			}
			RenderUtils.translateAwayFromPivotPoint(pose, bone);
			for (GeoBone child : bone.getChildBones()) {
				// The 1024 cap is checked again before each child because siblings and their
				// subtrees can fill the map mid-loop.
				if (out.size() >= 1024) return;
				geckoRendererWalk(pose, child, origin, out, depth + 1, requestedBones, selectedBones);
			}
		} finally {
			pose.m_85849_();
		}
	}

	/**
	 * Samples the entity's visual yaw and, while a wall pose is active, blends it
	 * toward the direction of the wall by the current tilt.
	 */
	private float ultimateVisualYaw(SpiderGoliathEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose wall = this.sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			// Contact is |x|+|z|, capped at 1, and acts as the blend weight. A half-tilted wall
			// with x = 0.5 and z = 0 gives contact 0.5 and a wallYaw of atan2(-0.5, 0), which is
			// -90. The yaw is then blended halfway toward -90.
			float contact = Math.min(1.0F, Math.abs(wall.x()) + Math.abs(wall.z()));
			if (contact > 0.001F) {
				// The wall basis stores the horizontal normal as (x, z). Minecraft's
				// yaw convention maps south (+Z) to 0 degrees, west (-X) to 90 degrees.
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				yaw = Mth.m_14189_(contact, yaw, wallYaw);
			}
		}
		return yaw;
	}

	/**
	 * The wall-adjusted yaw replaces the incoming yaw on both the draw path and the bone sampler.
	 */
	@Override
	protected void applyRotations(SpiderGoliathEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
		super.applyRotations(entity, poseStack, ageInTicks, this.ultimateVisualYaw(entity, partialTicks, rotationYaw), partialTicks);
	}

	/**
	 * The outer capture and flag are saved first and restored in finally, so a nested call (such
	 * as a re-render) cannot leak its state into the enclosing one.
	 */
	@Override
	public void actuallyRender(PoseStack poseStack, SpiderGoliathEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture parentCapture = gpuCapture;
		// Cleared before any work so a nested pass never samples bones into the outer pass's
		// capture.
		gpuCapture = null;
		boolean parentUseShaderBoneCache = useShaderBoneCache;
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null instead of the entity.
		Entity groundActor = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
		// A capture is only attempted on the first pass with a real render type and no glow mask,
		// and only when AnimatedWorldMesh reports it is available.
		if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
			ResourceLocation textureLocation = this.m_5478_(animatable);
			AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, textureLocation, bufferSource, alpha);
			if (mesh != null) {
				// The second argument is true only when the render type equals
				// RenderType.m_110473_ for the same texture.
				gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(textureLocation));
			}
		}
		super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
		if (gpuCapture != null) {
			// This requires bufferSource to be a MultiBufferSource.BufferSource; any other
			// implementation fails the cast.
			gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		}
		} finally {
			gpuCapture = parentCapture;
			useShaderBoneCache = parentUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(groundActor);
		}
	}

	/**
	 * Checks run in a fixed order: an open capture takes the bone's transform and draws nothing,
	 * then the shader bone cache is tried, then the GeckoLib default.
	 */
	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Model bounds are scaled uniformly by the visual scale. Any other entity type gets an array
	 * of three zeros.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (rawEntity instanceof SpiderGoliathEntity entity) {
			Level world = entity.m_9236_();
			double x = entity.m_20185_();
			double y = entity.m_20186_();
			double z = entity.m_20189_();
			double visualScale = SpiderGoliathEntityVisualScaleProcedure.execute(entity);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale, visualScale, visualScale);
		}
		return new double[3];
	}
	/**
	 * Run {@code draw} with the per-cube glow visibility active for {@code mask};
	 * the previous mask is restored afterwards.
	 */
	public void geckoGlowPass(ResourceLocation mask, Runnable draw) {
		// Restoring in finally lets glow passes nest, and a throwing draw cannot leave the mask
		// set.
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Cubes hidden by the active mask are skipped. Otherwise CubeGeometrySupport gets the
		// first chance, and GeckoLib draws the cube only when that returns false.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
	/**
	 * x and z are tilt components, each in [-1, 1] as wall direction times weight. offsetX and
	 * offsetZ are the matching horizontal shift in blocks.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

	/**
	 * Per-entity wall state. The MIN_VALUE tick forces the first sample to compute a target, and
	 * previous and current both start upright.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0, 0, 0.0D, 0.0D);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let entries go once an entity is no longer referenced. Entries are also removed
	 * once both target and current pose are upright.
	 */
	private final WeakHashMap<SpiderGoliathEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * Returns the wall tilt and offset for this frame, interpolated between the
	 * previous and current tick values, or null when no wall pose is active.
	 */
	private SpiderWallPose sampleSpiderWallPose(SpiderGoliathEntity entity, float partialTick) {
		SpiderWallBlend blend = this.spiderWallBlends.get(entity);
		if (blend == null) {
			// Store only actual wall poses so walking the world does not populate a
			// renderer-wide map.
			if (!entity.isSpiderWallPoseActive()) return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, blend);
		}

		int tick = entity.f_19797_;
		// Advances at most once per entity tick. At 0.2 per tick, a tilt moving from 0 to 1 passes
		// 0.2, 0.36 and 0.488, and snaps to the target once the summed tilt and offset gaps each
		// fall below 0.002.
		if (blend.tick != tick) {
			SpiderWallPose target = this.spiderWallTarget(entity, blend);
			if (target.x() == 0 && target.z() == 0 && blend.current.x() == 0 && blend.current.z() == 0) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			// Ease toward the target once per tick and snap once close enough.
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.20F);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F &&
					Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D) {
				blend.current = target;
			}
			blend.tick = tick;
		}
		// Between ticks the pose is interpolated from previous to current by the partial tick,
		// clamped to [0, 1].
		return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partialTick, 0.0F, 1.0F));
	}

	/**
	 * Blends each component linearly: weight 0 returns from, weight 1 returns to.
	 */
	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(
				Mth.m_14179_(weight, from.x(), to.x()),
				Mth.m_14179_(weight, from.z(), to.z()),
				Mth.m_14139_(weight, from.offsetX(), to.offsetX()),
				Mth.m_14139_(weight, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * Computes the tick's target pose and records contact history in blend. The tilt weight comes
	 * from how far the box could move down by half its height: free of support, it tilts fully;
	 * resting on something, it stays upright.
	 */
	private SpiderWallPose spiderWallTarget(SpiderGoliathEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0, 0, 0.0D, 0.0D);
		long tick = entity.f_19797_;
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L) {
			return upright;
		}

		AABB box = entity.m_20191_();
		Level level = entity.m_9236_();
		double halfHeight = box.m_82376_() * 0.5D;
		double down = Shapes.m_193135_(net.minecraft.core.Direction.Axis.Y, box, level.m_186434_(entity, box.m_82363_(0.0D, -halfHeight, 0.0D)), -halfHeight);
		// A degenerate box, or a query that allows no downward travel, keeps the entity upright.
		if (halfHeight <= 1.0E-6D || down >= -1.0E-6D) return upright;

		// With halfHeight 1 and down -0.25, the weight is 0.25.
		float weight = (float) Mth.m_14008_(-down / halfHeight, 0.0D, 1.0D);
		Direction face = entity.syncedSpiderWallFace();
		// A synced face is preferred. The local search runs only without one, seeded with the last
		// face used.
		SpiderGoliathEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (face == null && contact == null) {
			// For up to three ticks after contact is lost, the last target is reused, rescaled so
			// its tilt magnitude equals the current weight. A last x of 0.8 with weight 0.4 blends
			// by 0.5, giving x 0.4.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L) {
				return blendSpiderWall(upright, blend.lastWallTarget,
						Math.min(1.0F, weight / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			}
			return upright;
		}

		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int awayX = blend.wallFace.m_122429_();
		int awayZ = blend.wallFace.m_122431_();
		// The distance from the entity position to the bounding-box side facing the wall along its
		// axis.
		double faceDistance = awayX > 0 ? box.f_82291_ - entity.m_20185_()
				: awayX < 0 ? entity.m_20185_() - box.f_82288_
				: awayZ > 0 ? box.f_82293_ - entity.m_20189_()
				: entity.m_20189_() - box.f_82290_;
		// A locally found contact adds its measured gap to the wall.
		double wallGap = contact == null ? 0.0D : contact.gap();
		double normalDistance = faceDistance + wallGap;
		// With awayX 1, weight 1, faceDistance 0.7 and gap 0.1, the target is x 1 and offsetX 0.8.
		blend.lastWallTarget = new SpiderWallPose(
				awayX * weight, awayZ * weight, awayX * normalDistance * weight, awayZ * normalDistance * weight);
		return blend.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose wall) {
		if (wall == null) return;

		// The offset is applied before the tilt, so the rotation pivots about the shifted point.
		poseStack.m_85837_(wall.offsetX(), 0.0D, wall.offsetZ());
		// Tilt about Z for walls along X and about X for walls along Z.
		poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F * wall.x()));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F * wall.z()));
	}

	/**
	 * Wrapping the base render in the paired stack calls confines the wall offset and tilt to this
	 * entity's draw.
	 */
	@Override
	public void m_7392_(SpiderGoliathEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		poseStack.m_85836_();
		try {
			applySpiderWallPose(poseStack, this.sampleSpiderWallPose(entity, partialTicks));
			super.m_7392_(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
		} finally {
			poseStack.m_85849_();
		}
	}
}
