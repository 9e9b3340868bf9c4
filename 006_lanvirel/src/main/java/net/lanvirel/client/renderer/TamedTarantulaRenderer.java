/*
 * Draws the tamed tarantula with GeckoLib and also gives other code world-space bone frames and
 * default bounds through its two source interfaces. A draw runs m_7392_, which applies the wall
 * pose, then preRender, which sets the scale, then actuallyRender, which may send cube output into
 * an AnimatedWorldMesh capture or a shader bone cache before renderCubesOfBone and renderCube. The
 * fields gpuCapture, useShaderBoneCache and geckoGlowMask hold values only for one draw or glow
 * pass, and finally blocks restore them so nested calls keep their own values. Wall tilt is
 * smoothed per entity once per entity tick and interpolated by partial tick, and both drawing and
 * bone sampling read it.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.lanvirel.entity.TamedTarantulaEntity;
import net.lanvirel.entity.layer.TamedTarantulaLayer;
import net.lanvirel.entity.model.TamedTarantulaModel;
import net.lanvirel.procedures.TamedTarantulaScaleProcedure;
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

public class TamedTarantulaRenderer extends GeoEntityRenderer<TamedTarantulaEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Set only inside actuallyRender when a mesh was selected; while it is set, renderCubesOfBone
	 * samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only on an initial pass with a render type, no glow mask, and
	 * AnimatedWorldMesh.usesIrisEntityBuffers() returning true.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only inside geckoGlowPass; a non-null value turns off GPU capture and the shader bone
	 * cache and makes renderCube filter cubes through GlowMaskSupport.
	 */
	@Nullable
	private ResourceLocation geckoGlowMask;

	public TamedTarantulaRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TamedTarantulaModel());
		this.f_114477_ = 1.3f;
		this.addRenderLayer(new TamedTarantulaLayer(this));
	}

	@Override
	public RenderType getRenderType(TamedTarantulaEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the GeckoLib default render type is used; otherwise
		// RenderType.m_110458_ is built from the entity's texture.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TamedTarantulaEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red,
			float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// The procedure's value scales height and width by the same amount.
		float entityScale = (float) TamedTarantulaScaleProcedure.execute(entity);
		this.scaleHeight = entityScale;
		this.scaleWidth = entityScale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale goes on only on the initial pass, and a value of exactly 1 is skipped.
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TamedTarantulaEntity entityLivingBaseIn) {
		// Returning 0 gives GeckoLib's death rotation an angle of zero.
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TamedTarantulaEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float entityScale = (float) TamedTarantulaScaleProcedure.execute(entity);
		if (!Float.isFinite(entityScale))
			return Map.of();
		poseStack.m_85841_(entityScale, entityScale, entityScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head's offset is
		// limited. For example, a vehicleDiff of 60 squares to 3600, above 2500, so bodyYaw
		// becomes headYaw minus 48 and netHeadYaw is 48.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float vehicleDiff = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - vehicleDiff;
			if (vehicleDiff * vehicleDiff > 2500f)
				bodyYaw += vehicleDiff * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against its bed direction by its standing eye height less
		// 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float eyePosition = entity.m_20236_(Pose.STANDING) - 0.1F;
				poseStack.m_252880_(-bedDirection.m_122429_() * eyePosition, 0.0F, -bedDirection.m_122431_() * eyePosition);
			}
		}
		this.applyRotations(entity, poseStack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are evaluated here only when no IK pose has already been evaluated for this
		// entity; otherwise the bones keep the state that evaluation left.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0F;
			float limbSwingAmount = 0F;
			// Sitting or entities where m_6084_ is false keep both swing values at 0, so isMoving
			// below stays false for them.
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;

				if (limbSwingAmount > 1f)
					limbSwingAmount = 1f;
			}
			float partialTicks = partialTick;
			float headPitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
			float netHeadYaw1 = netHeadYaw;

			Vec3 moveVector = entity.m_20184_();
			float motionThreshold = this.getMotionAnimThreshold(entity);
			// The average of the absolute X and Z velocity must reach the threshold, and the swing
			// amount must be non-zero.
			boolean isMoving = (float) (Math.abs(moveVector.f_82479_) + Math.abs(moveVector.f_82481_)) / 2 >= motionThreshold && limbSwingAmount != 0;

			AnimationState<TamedTarantulaEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTicks, isMoving);
			long instanceId = getInstanceId(entity);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw1, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, instanceId, state::setData);
			this.getGeoModel().handleAnimations(entity, instanceId, state);
		}
		// This lift comes after the rotations and animation, so it moves the model frame and every
		// bone frame.
		poseStack.m_252880_(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> bones = new LinkedHashMap<>();
		// Frames are computed relative to the pose stack and then offset by this position,
		// interpolated from the previous one by partial tick.
		Vec3 assetOrigin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, assetOrigin);
		if (modelFrame.finite())
			bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> boneNames = GeckoRendererSources.requestedBones(rawEntity);
		// Restricts the walk to the hierarchy that reaches the requested bone names; the walk
		// treats null sets as no filter.
		Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), boneNames, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Caps the map at 1024 entries across all roots.
			if (bones.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, root, assetOrigin, bones, 0, boneNames, selectedBones);
		}
		return Map.copyOf(bones);
	}

	/**
	 * Depth-first walk that pushes the stack for each bone, so siblings start from the parent's
	 * transform, and pops it in finally so a failure does not leave it unbalanced. A bone outside
	 * selectedBones is skipped with its whole subtree, and depth past 128 or 1024 entries stops
	 * the descent. The frame is read after the pivot rotation and scale but before translating
	 * away from the pivot, so its origin sits at the bone's pivot.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 assetOrigin, Map<String, GeckoRendererBoneFrame> bones, int depth, @Nullable Set<String> boneNames, @Nullable Set<?> selectedBones) {
		if (bones.size() >= 1024 || depth > 128 || selectedBones != null && !selectedBones.contains(bone))
			return;
		poseStack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			if (boneNames == null || boneNames.contains(bone.getName())) {
				// Each axis is the transformed unit vector minus the transformed origin, so it
				// carries rotation and scale; a bone scaled by 2 gives axes of length 2.
				Matrix4f mat = poseStack.m_85850_().m_252922_();
				Vector3f org = mat.transformPosition(new Vector3f());
				Vector3f vx = mat.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f vy = mat.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f vz = mat.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						assetOrigin.m_82520_(org.x, org.y, org.z),
						new Vec3(vx.x - org.x, vx.y - org.y, vx.z - org.z),
						new Vec3(vy.x - org.x, vy.y - org.y, vy.z - org.z),
						new Vec3(vz.x - org.x, vz.y - org.y, vz.z - org.z));
				// Frames with non-finite values are dropped, but the bone's children are still
				// walked.
				if (frame.finite())
					bones.put(bone.getName(), frame);
			}
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (bones.size() >= 1024)
					return;
				geckoRendererWalk(poseStack, child, assetOrigin, bones, depth + 1, boneNames, selectedBones);
			}
		} finally {
			poseStack.m_85849_();
		}
	}

	/**
	 * Pulls the entity's visual yaw toward the yaw the wall tilt faces, weighted by the tilt sum
	 * capped at 1. For example, wall x 0 and z 0.5 give a weight of 0.5 and a wallYaw of 0
	 * degrees.
	 */
	private float ultimateVisualYaw(TamedTarantulaEntity entity, float partialTick, float visualYaw) {
		float ultimateYaw = entity.ultimateSampleVisualYaw(partialTick, visualYaw);
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float tilt = Math.min(1f, Math.abs(wall.x()) + Math.abs(wall.z()));
			// Near-flat poses skip the blend, so atan2 of two near-zero values never steers the
			// yaw.
			if (tilt > 0.001f) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				ultimateYaw = Mth.m_14189_(tilt, ultimateYaw, wallYaw);
			}
		}
		return ultimateYaw;
	}

	@Override
	protected void applyRotations(TamedTarantulaEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		// geckoRendererBones also calls this, so sampled bone frames use the same adjusted yaw as
		// the drawn model.
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TamedTarantulaEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		var previousCapture = gpuCapture;
		gpuCapture = null;
		boolean previousUseShaderBoneCache = useShaderBoneCache;
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		var groundEntity = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(animatable);
				var filteredMesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (filteredMesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(filteredMesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previousCapture;
			useShaderBoneCache = previousUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(groundEntity);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof TamedTarantulaEntity entity))
			return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double entityScale = TamedTarantulaScaleProcedure.execute(entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), entityScale, entityScale, entityScale);
	}

	/**
	 * Holds the mask only while draw runs; the finally block puts back the earlier mask, so nested
	 * passes unwind correctly.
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
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// In a glow pass, cubes GlowMaskSupport reports as not visible for the mask are skipped;
		// others go to CubeGeometrySupport first and fall back to GeckoLib.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * x and z are the signed tilt toward the wall on each axis, each between -1 and 1 as built
	 * here; the offsets are the matching translation.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

	/**
	 * tick starts at Integer.MIN_VALUE so the first sample always advances the blend; previous and
	 * current are the poses at the last two entity ticks.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0d, 0d);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entity be collected without first removing its blend entry.
	 */
	private final WeakHashMap<TamedTarantulaEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	@Nullable
	private SpiderWallPose sampleSpiderWallPose(TamedTarantulaEntity entity, float partialTick) {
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
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002d)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partialTick, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float alpha) {
		return new SpiderWallPose(
				Mth.m_14179_(alpha, from.x(), to.x()),
				Mth.m_14179_(alpha, from.z(), to.z()),
				Mth.m_14139_(alpha, from.offsetX(), to.offsetX()),
				Mth.m_14139_(alpha, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * Records the active tick, and outside a 3-tick grace window after it returns upright.
	 * Otherwise tilt is -groundReach divided by half of bounds.m_82376_(), clamped to 0..1; a
	 * reach of 0.5 and a groundReach of -0.25 give 0.5. Tilt is then aimed at the synced wall
	 * face, a remembered contact, or the last target.
	 */
	private SpiderWallPose spiderWallTarget(TamedTarantulaEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0d, 0d);
		long tick = entity.f_19797_;
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3)
			return upright;

		var bounds = entity.m_20191_();
		var level = entity.m_9236_();
		double reach = bounds.m_82376_() * 0.5d;
		double groundReach = Shapes.m_193135_(Direction.Axis.Y, bounds, level.m_186434_(entity, bounds.m_82363_(0d, -reach, 0d)), -reach);
		// A reach that is near zero, or a groundReach at or above about zero, gives the upright
		// pose.
		if (reach <= 1.0E-6D || groundReach >= -1.0E-6D)
			return upright;

		float tilt = (float) Mth.m_14008_(-groundReach / reach, 0d, 1d);
		Direction physicalWall = entity.syncedSpiderWallFace();
		var remembered = physicalWall == null ? entity.findSpiderWallContact(blend.wallFace) : null;
		if (physicalWall == null && remembered == null) {
			// Without contact, the last target is reused for up to 3 ticks, scaled so its
			// magnitude follows the current tilt. For example, a last x of 0.8 and a tilt of 0.4
			// give a strength of 0.5, so x becomes 0.4.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3) {
				float strength = Math.min(1f, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f));
				return blendSpiderWall(upright, blend.lastWallTarget, strength);
			}
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = physicalWall != null ? physicalWall : remembered.direction();
		int wallX = blend.wallFace.m_122429_();
		int wallZ = blend.wallFace.m_122431_();
		// Distance from the entity's position to the box face on the wall side, chosen by the sign
		// of the face's X, then Z step.
		double wallOffset = wallX > 0 ? bounds.f_82291_ - entity.m_20185_()
				: wallX < 0 ? entity.m_20185_() - bounds.f_82288_
				: wallZ > 0 ? bounds.f_82293_ - entity.m_20189_()
				: entity.m_20189_() - bounds.f_82290_;
		double gap = wallOffset + (remembered == null ? 0d : remembered.gap());
		// For a wall on +X with tilt 0.5 and gap 0.3 this gives (0.5, 0, 0.15, 0).
		blend.lastWallTarget = new SpiderWallPose(wallX * tilt, wallZ * tilt, wallX * gap * tilt, wallZ * gap * tilt);
		return blend.lastWallTarget;
	}

	/**
	 * Translates by the offsets first, then rotates 90 degrees times x about Axis.f_252403_ and
	 * -90 degrees times z about Axis.f_252529_; full tilt gives a quarter turn.
	 */
	private static void applySpiderWallPose(PoseStack poseStack, @Nullable SpiderWallPose pose) {
		if (pose == null)
			return;
		poseStack.m_85837_(pose.offsetX(), 0d, pose.offsetZ());
		poseStack.m_252781_(Axis.f_252403_.m_252977_(90f * pose.x()));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-90f * pose.z()));
	}

	@Override
	public void m_7392_(TamedTarantulaEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		poseStack.m_85836_();
		try {
			applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
			super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
		} finally {
			poseStack.m_85849_();
		}
	}
}
