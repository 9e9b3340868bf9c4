/*
 * Draws the beetle through GeckoLib and adds a tilt that lays it against a wall, a per-entity
 * smoothed wall pose, a GPU mesh capture path and a glow-mask pass; it also reports bone frames
 * and model bounds to other code. The wall pose is computed at most once per entity tick in
 * sampleSpiderWallPose, kept in a weak per-entity map and interpolated by partial tick. It is
 * applied both before drawing in m_7392_ and when geckoRendererBones rebuilds the pose without
 * drawing, so reported frames line up with what is drawn. actuallyRender sets gpuCapture and
 * useShaderBoneCache for one draw and restores them afterwards, and renderCubesOfBone and
 * renderCube read those fields and geckoGlowMask to choose how each bone or cube is emitted.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.BeetleBulwarkEntity;
import net.lanvirel.entity.model.BeetleBulwarkModel;
import net.lanvirel.procedures.BeetleBulwarkEntityVisualScaleProcedure;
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

public class BeetleBulwarkRenderer extends GeoEntityRenderer<BeetleBulwarkEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public BeetleBulwarkRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new BeetleBulwarkModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(BeetleBulwarkEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the GeckoLib default render type is kept; otherwise the render
		// type is built by m_110473_ from this renderer's texture for the entity.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, BeetleBulwarkEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// The procedure's value becomes both GeckoLib scale factors, so the model is scaled
		// uniformly.
		float scale = (float) BeetleBulwarkEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		// preview scale is applied on the first pass only
		float geckoScale = entity.geckoPreviewScale();
		// A value of exactly 1 is skipped because scaling by 1 would leave the stack unchanged.
		if (!isReRender && geckoScale != 1f) {
			poseStack.m_85841_(geckoScale, geckoScale, geckoScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (rawEntity instanceof BeetleBulwarkEntity entity) {
			BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			PoseStack stack = new PoseStack();
			// same wall pose that render() applies before drawing
			applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
			entity.m_9236_();
			entity.m_20185_();
			entity.m_20186_();
			entity.m_20189_();
			float scale = (float) BeetleBulwarkEntityVisualScaleProcedure.execute(entity);
			// A NaN or infinite scale would spread into every frame, so no frames are reported at
			// all.
			if (!Float.isFinite(scale)) return Map.of();
			stack.m_85841_(scale, scale, scale);
			boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
			float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
			float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
			float netHeadYaw = headYaw - bodyYaw;
			if (shouldSit && entity.m_20202_() instanceof LivingEntity ridingEntity) {
				bodyYaw = Mth.m_14189_(partialTick, ridingEntity.f_20884_, ridingEntity.f_20883_);
				float clampedYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
				bodyYaw = headYaw - clampedYaw;
				// 2500 is 50 squared, so the extra 20% shift applies only when clampedYaw's
				// magnitude is above 50; with clampedYaw 60, bodyYaw becomes headYaw - 60 + 12 and
				// netHeadYaw is 48.
				if (clampedYaw * clampedYaw > 2500.0F)
					bodyYaw += clampedYaw * 0.2F;
				netHeadYaw = headYaw - bodyYaw;
			}
			if (entity.m_20089_() == Pose.SLEEPING) {
				Direction bedDirection = entity.m_21259_();
				if (bedDirection != null) {
					// The stack moves against the bed direction's x and z by the value m_20236_
					// gives for the standing pose, minus 0.1.
					float eyeOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
					stack.m_252880_(-bedDirection.m_122429_() * eyeOffset, 0, -bedDirection.m_122431_() * eyeOffset);
				}
			}
			// This is the override below, so the wall and turn yaw blend also applies to the
			// reported frames.
			this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
			// Animations run only when GeckoRendererSources reports no evaluated IK pose for this
			// entity; otherwise the bones are read as they currently stand.
			if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
				float limbSwingAmount = 0;
				float limbSwing = 0;
				if (!shouldSit && entity.m_6084_()) {
					limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
					limbSwing = entity.f_267362_.m_267590_(partialTick);
					if (entity.m_6162_())
						limbSwing *= 3f;
					// The swing amount is capped at 1 and stays 0 while sitting or when m_6084_ is
					// false.
					if (limbSwingAmount > 1F)
						limbSwingAmount = 1F;
				}
				float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
				Vec3 motion = entity.m_20184_();
				// Motion counts as moving when the mean of the absolute first and third motion
				// components reaches the threshold and the swing amount is non-zero; components
				// 0.02 and 0 give 0.01.
				boolean moving = ((float) (Math.abs(motion.f_82479_) + Math.abs(motion.f_82481_)) / 2F >= getMotionAnimThreshold(entity))
						&& limbSwingAmount != 0f;
				AnimationState<BeetleBulwarkEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
				state.setData(DataTickets.TICK, entity.getTick(entity));
				state.setData(DataTickets.ENTITY, entity);
				// Head yaw and pitch are passed negated.
				state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
				this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
				this.getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
			}
			stack.m_252880_(0, 0.01F, 0);
			LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
			// Bone positions come out relative to the stack, so each one is added to this
			// position, interpolated by partialTick between the previous and current values, to
			// give world coordinates.
			Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
					Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
					Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
			if (modelFrame.finite())
				result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
			Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones,
					GeoBone::getName, GeoBone::getChildBones);
			for (GeoBone bone : sourceModel.topLevelBones()) {
				// At most 1024 frames are collected, and this check stops the walk early across
				// top-level bones.
				if (result.size() >= 1024) break;
				geckoRendererWalk(stack, bone, origin, result, 0, requestedBones, selectedBones);
			}
			// The result is returned as an unmodifiable map.
			return Map.copyOf(result);
		}
		return Map.of();
	}

	/**
	 * Depth-first walk that applies each bone's transforms in GeckoLib's order inside its own
	 * stack level. It records the transformed origin and the transformed unit axes minus that
	 * origin, so the axes carry rotation and scale but no translation; a bone scaled by 2 gives
	 * axes of length 2.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requestedBones, Set<?> selectedBones) {
		// Stops at 1024 frames or past depth 128, and skips any bone outside selectedBones when
		// that set is non-null, together with all of that bone's children.
		if (result.size() >= 1024 || depth > 128 || selectedBones != null && !selectedBones.contains(bone)) return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requestedBones records every visited bone; otherwise only named bones are
			// recorded, though the walk still passes through the others.
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f pose = stack.m_85850_().m_252922_();
				Vector3f p = pose.transformPosition(new Vector3f()), x = pose.transformPosition(new Vector3f(1, 0, 0)),
					y = pose.transformPosition(new Vector3f(0, 1, 0)), z = pose.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Frames with non-finite values are dropped, but the bone's children are still
				// walked.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot is undone before the children so that they start from the bone's position,
			// matching the render order.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requestedBones, selectedBones);
			}
		} finally {
			// Runs even if a nested call throws, so the caller's stack depth stays balanced.
			stack.m_85849_();
		}
	}

	/**
	 * Visual body yaw: the entity's sampled turn, blended toward the wall
	 * direction by how far the spider-wall pose is tilted.
	 */
	private float ultimateVisualYaw(BeetleBulwarkEntity entity, float partialTick, float vanillaYaw) {
		// While geckoAwcActive is true the incoming yaw is returned unchanged, skipping both turn
		// sampling and the wall blend.
		if (entity.geckoAwcActive())
			return vanillaYaw;
		float turnBlend = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		SpiderWallPose settled = sampleSpiderWallPose(entity, partialTick);
		if (settled != null) {
			// Weight is |x| + |z| capped at 1. A pose of x 0, z 1 gives weight 1 and atan2(0, 1) =
			// 0 degrees, so the yaw becomes 0; x 0.5, z 0 gives weight 0.5 and a wall yaw of -90
			// degrees.
			float weight = Math.min(1f, Math.abs(settled.x()) + Math.abs(settled.z()));
			if (weight > 0.001F) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-settled.x(), settled.z()));
				turnBlend = Mth.m_14189_(weight, turnBlend, wallYaw);
			}
		}
		return turnBlend;
	}

	@Override
	protected void applyRotations(BeetleBulwarkEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		// Every yaw given to the base rotations passes through the visual blend first.
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, BeetleBulwarkEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The previous values are saved so that a nested call cannot leave this draw's state
		// behind. gpuCapture starts null so that bones draw normally unless a mesh is selected
		// below.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousUseShaderBoneCache = this.useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, outside a glow
		// pass, and when AnimatedWorldMesh reports Iris entity buffers.
		this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity previousGroundEntity = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			// When a mesh is selected, the bone calls made by super.actuallyRender feed
			// capture.sample instead of drawing, and submit afterwards emits the mesh once.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh selectedMesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (selectedMesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(selectedMesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previousCapture;
			this.useShaderBoneCache = previousUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(previousGroundEntity);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The order of precedence is the GPU capture, then the shader bone cache if it reports it
		// drew the bone, then the default GeckoLib path.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// Returns the baked model's bounds scaled uniformly by the visual scale; other entities
		// get three zeros.
		if (rawEntity instanceof BeetleBulwarkEntity entity) {
			entity.m_9236_();
			entity.m_20185_();
			entity.m_20186_();
			entity.m_20189_();
			double scale = BeetleBulwarkEntityVisualScaleProcedure.execute(entity);
			BakedGeoModel bakedModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(bakedModel), scale, scale, scale);
		}
		return new double[3];
	}

	/** Glow mask texture used while a glow pass is running, otherwise null. */
	private ResourceLocation geckoGlowMask;

	/**
	 * Non-null only while actuallyRender is running and has selected a mesh.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only inside actuallyRender when the shader bone cache is in use.
	 */
	private boolean useShaderBoneCache;

	/**
	 * The previous mask is restored in finally, so nested glow passes unwind correctly even if
	 * pass throws.
	 */
	public void geckoGlowPass(ResourceLocation glowMask, Runnable pass) {
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = glowMask;
			pass.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible under the mask are
		// skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * x and z are tilt fractions signed by the wall normal, and offsetX and offsetZ are the
	 * matching translation applied before rotating.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity smoothing state. tick starts at Integer.MIN_VALUE so that the first sample always
	 * recomputes, and previous and current start upright.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0, 0);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entry disappear once its entity is no longer referenced elsewhere.
	 */
	private final WeakHashMap<BeetleBulwarkEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(BeetleBulwarkEntity beetle, float partialTick) {
		SpiderWallBlend blend = this.spiderWallBlends.get(beetle);
		if (blend == null) {
			// No state is created for an entity until its wall-pose flag is set.
			if (!beetle.isSpiderWallPoseActive())
				return null;
			blend = new SpiderWallBlend();
			this.spiderWallBlends.put(beetle, blend);
		}
		int currentRenderTick = beetle.f_19797_;
		// The target and smoothing step are recomputed once per entity tick; later frames in the
		// same tick only interpolate.
		if (blend.tick != currentRenderTick) {
			SpiderWallPose target = spiderWallTarget(beetle, blend);
			// Once both the target and the smoothed pose are upright, the entry is dropped and
			// null is returned.
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				this.spiderWallBlends.remove(beetle);
				return null;
			}
			blend.previous = blend.current;
			// Each tick moves the pose 20% of the way to the target; going from 0 toward 1 gives
			// 0.2, 0.36, 0.488 and so on.
			blend.current = blendSpiderWall(blend.previous, target, 0.2F);
			// The pose snaps to the target once tilt and offset are each within 0.002, so the
			// smoothing ends.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D) {
				blend.current = target;
			}
			blend.tick = currentRenderTick;
		}
		// Frames between ticks interpolate from the previous tick's value to the current one.
		return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partialTick, 0, 1F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose previous, SpiderWallPose current, float partialTick) {
		return new SpiderWallPose(Mth.m_14179_(partialTick, previous.x(), current.x()), Mth.m_14179_(partialTick, previous.z(), current.z()),
				Mth.m_14139_(partialTick, previous.offsetX(), current.offsetX()), Mth.m_14139_(partialTick, previous.offsetZ(), current.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(BeetleBulwarkEntity beetle, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0, 0);
		long currentTick = beetle.f_19797_;
		if (beetle.isSpiderWallPoseActive()) {
			blend.lastActiveTick = currentTick;
		} else if (beetle.m_6084_() && !beetle.m_20159_() && currentTick >= blend.lastActiveTick && blend.lastActiveTick >= currentTick - 3L) {
			// Keep the pose for up to three ticks after the flag drops.
		} else {
			return upright;
		}
		AABB box = beetle.m_20191_();
		Level level = beetle.m_9236_();
		// drop is half of m_82376_ of the box; floorGap is what Shapes.m_193135_ returns for that
		// box moving down by drop against the nearby shapes.
		double drop = box.m_82376_() * 0.5D;
		double floorGap = Shapes.m_193135_(Direction.Axis.Y, box, level.m_186434_(beetle, box.m_82363_(0, -drop, 0)), -drop);
		// A tiny drop or a floorGap that is not negative means no tilt.
		if (drop <= 1.0E-6D || floorGap >= -1.0E-6D) {
			return upright;
		}
		// Full tilt once the floor is half the hull height below, zero at ground.
		float tilt = (float) Mth.m_14008_(-floorGap / drop, 0D, 1D);
		Direction synced = beetle.syncedSpiderWallFace();
		// The wall search runs only when no synced face exists, and it is given the last known
		// face.
		BeetleBulwarkEntity.SpiderWallContact contact = synced == null ? beetle.findSpiderWallContact(blend.wallFace) : null;
		if (synced == null && contact == null) {
			// No wall this tick: briefly hold the last target, scaled by the current tilt.
			if (blend.lastWallTarget != null && currentTick >= blend.lastContactTick && currentTick - blend.lastContactTick <= 3L) {
				// The held target is scaled so that its size follows the current tilt; a last
				// target of x 1 with tilt 0.4 gives decay 0.4. The 1e-3 floor prevents division by
				// zero.
				float decay = Math.min(1F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 1.0E-3F));
				return blendSpiderWall(upright, blend.lastWallTarget, decay);
			}
			return upright;
		}
		blend.lastContactTick = currentTick;
		// A synced face takes priority over the face found by the search.
		blend.wallFace = synced != null ? synced : contact.direction();
		int normalX = blend.wallFace.m_122429_();
		int normalZ = blend.wallFace.m_122431_();
		// Distance from the entity centre to the hull side facing the wall, plus any contact gap, scaled by tilt.
		double visualPenetration = normalX > 0 ? box.f_82291_ - beetle.m_20185_()
				: normalX < 0 ? beetle.m_20185_() - box.f_82288_
				: normalZ > 0 ? box.f_82293_ - beetle.m_20189_() : beetle.m_20189_() - box.f_82290_;
		double verticalSnap = contact == null ? 0D : contact.gap();
		double wallDepth = visualPenetration + verticalSnap;
		// Tilt and offset both scale with tilt; with normalX 1, wallDepth 0.6 and tilt 0.5, the
		// result is x 0.5 and offsetX 0.3.
		blend.lastWallTarget = new SpiderWallPose(normalX * tilt, normalZ * tilt, normalX * wallDepth * tilt, normalZ * wallDepth * tilt);
		return blend.lastWallTarget;
	}

	/**
	 * Translates by the offset first, then rotates by 90 degrees times x about one axis and by -90
	 * degrees times z about another; a null pose leaves the stack unchanged.
	 */
	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose pose) {
		if (pose == null)
			return;
		poseStack.m_85837_(pose.offsetX(), 0, pose.offsetZ());
		poseStack.m_252781_(Axis.f_252403_.m_252977_(90F * pose.x()));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-90F * pose.z()));
	}

	@Override
	public void m_7392_(BeetleBulwarkEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		poseStack.m_85836_();
		try {
			applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTicks));
			super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
		} finally {
			poseStack.m_85849_();
		}
	}
}
