/*
 * Draws a GeckoLib entity that tilts onto walls, and gives other code world-space bone frames and
 * default bounds without drawing. The wall tilt is eased once per tick in sampleSpiderWallPose,
 * with per-entity state kept in a weak map. m_7392_ applies that tilt before the normal draw, and
 * geckoRendererBones applies it before rebuilding the same transform off-screen, so drawn and
 * sampled bones agree. actuallyRender sets gpuCapture and useShaderBoneCache for one draw and
 * restores their earlier values afterwards. geckoGlowPass sets geckoGlowMask the same way around a
 * caller's draw, and renderCubesOfBone and renderCube read all three fields.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.RoachRiverspawnEntity;
import net.lanvirel.entity.model.RoachRiverspawnModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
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

public class RoachRiverspawnRenderer extends GeoEntityRenderer<RoachRiverspawnEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside actuallyRender when a GPU mesh was selected. While it is set,
	 * renderCubesOfBone samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only on a first pass that has a render type and no glow mask, while
	 * AnimatedWorldMesh.usesIrisEntityBuffers() holds.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only during geckoGlowPass. It filters cubes in renderCube and turns off both the
	 * GPU capture and the shader bone cache.
	 */
	private ResourceLocation geckoGlowMask;

	public RoachRiverspawnRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new RoachRiverspawnModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(RoachRiverspawnEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, the GeckoLib default render type is used; otherwise
		// RenderType.m_110458_ is built from the entity's texture.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, RoachRiverspawnEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		// Height and width take the same procedure result, so the model scales evenly on all axes.
		this.scaleHeight = visualScale;
		this.scaleWidth = visualScale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, so a rerender does not multiply it
		// again. It is skipped when equal to 1.
		if (!isReRender && previewScale != 1.0f) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(
			net.minecraft.world.entity.Entity animatable, float partialTick) {
		// Returns an empty map for other entity types. The result is immutable, keyed by bone name
		// plus MODEL_FRAME for the root, and holds at most 1024 entries.
		if (!(animatable instanceof RoachRiverspawnEntity entity)) {
			return Map.of();
		}
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		// The wall pose goes on first, the same order m_7392_ uses before the normal draw.
		applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		// A NaN or infinite scale would spoil every frame, so nothing is returned.
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		poseStack.m_85841_(visualScale, visualScale, visualScale);

		boolean hasVehicle = entity.m_20159_();
		boolean isSitting = hasVehicle && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body yaw comes from the vehicle and the head may turn
		// at most 85 degrees from it. If the clamped head yaw is 60, bodyYaw becomes headYaw - 60;
		// since 60² > 2500 (50²), it moves a further 12, leaving netHeadYaw 48.
		if (isSitting && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clampedHeadYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clampedHeadYaw;
			if (clampedHeadYaw * clampedHeadYaw > 2500.0f) {
				bodyYaw += clampedHeadYaw * 0.2f;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			// A sleeping entity is shifted against bedDirection's x and z steps by its standing
			// eye height less 0.1.
			if (bedDirection != null) {
				float eyeOffset = entity.m_20236_(Pose.STANDING) - 0.1f;
				poseStack.m_252880_(-bedDirection.m_122429_() * eyeOffset, 0.0f, -bedDirection.m_122431_() * eyeOffset);
			}
		}

		// Tick count plus partial tick, passed as ageInTicks.
		float bob = entity.f_19797_ + partialTick;
		applyRotations(entity, poseStack, bob, bodyYaw, partialTick);

		// Only drive the animation controllers when no IK pose has already been evaluated this frame
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			// Both limb values stay zero when sitting or when m_6084_ is false, which makes
			// isMoving false.
			float limbSwingAmount = 0.0f;
			float limbSwing = 0.0f;
			if (!isSitting && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3.0f;
				}
				if (limbSwingAmount > 1.0f) {
					limbSwingAmount = 1.0f;
				}
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Average of the absolute horizontal speeds; velocity (0.1, y, 0.05) gives 0.075.
			float velocityLength = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0f;
			boolean isMoving = velocityLength >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0f;
			AnimationState<RoachRiverspawnEntity> animationState = new AnimationState<>(entity, limbSwing,
					limbSwingAmount, partialTick, isMoving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(isSitting, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState);
		}

		// This 0.01 lift is applied after the rotations, so it affects the root frame and every
		// bone frame.
		poseStack.m_252880_(0.0f, 0.01f, 0.0f);
		Map<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Interpolated world position. Bone origins from the matrix are added to it to get world
		// coordinates.
		Vec3 base = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame root = GeckoRendererSources.modelFrame(poseStack, base);
		if (root.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, root);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(animatable);
		// Limits the walk to the hierarchy around the requested bone names.
		Set<GeoBone> selectedHierarchy = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone top : model.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, top, base, result, 0, requested, selectedHierarchy);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk. Each bone pushes the pose so siblings start from the parent's transform.
	 * The walk stops past depth 128 or once 1024 frames exist.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 base,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selectedHierarchy) {
		if (result.size() >= 1024 || depth > 128)
			return;
		if (selectedHierarchy != null && !selectedHierarchy.contains(bone))
			return;
		// The pop in finally keeps the stack balanced even when the child loop returns early.
		poseStack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			// Only requested bones get frames (every bone when requested is null), but unrequested
			// bones are still walked so their children inherit the transform.
			if (requested == null || requested.contains(bone.getName())) {
				// Bone frame: world position plus the transformed unit axes
				Matrix4f matrix = poseStack.m_85850_().m_252922_();
				// Each axis is a transformed unit point minus the origin, so it keeps bone scale:
				// a bone scaled by 2 gets an x axis of length 2.
				Vector3f origin = matrix.transformPosition(new Vector3f());
				Vector3f xAxis = matrix.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
				Vector3f yAxis = matrix.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
				Vector3f zAxis = matrix.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(base.m_82520_(origin.x, origin.y, origin.z),
						new Vec3(xAxis.x - origin.x, xAxis.y - origin.y, xAxis.z - origin.z),
						new Vec3(yAxis.x - origin.x, yAxis.y - origin.y, yAxis.z - origin.z),
						new Vec3(zAxis.x - origin.x, zAxis.y - origin.y, zAxis.z - origin.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// The pivot offset is undone before recursing, so children inherit this bone's
			// rotation and scale around its pivot.
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(poseStack, child, base, result, depth + 1, requested, selectedHierarchy);
			}
		} finally {
			poseStack.m_85849_();
		}
	}

	/**
	 * Returns yaw unchanged while geckoAwcActive. Otherwise it moves yaw toward the wall by the
	 * tilt strength: x=0, z=0.5 gives strength 0.5 and wallYaw 0, blended halfway through
	 * Mth.m_14189_. x=1, z=0 gives wallYaw -90.
	 */
	private float ultimateVisualYaw(RoachRiverspawnEntity animatable, float partialTick, float yaw) {
		if (animatable.geckoAwcActive()) {
			return yaw;
		}
		float visualYaw = yaw;
		RoachRiverspawnRenderer.SpiderWallPose wallPose = sampleSpiderWallPose(animatable, partialTick);
		if (wallPose != null) {
			// Turn the body toward the wall in proportion to how far it is tilted onto it
			float wallStrength = Math.min(1.0F, Math.abs(wallPose.x()) + Math.abs(wallPose.z()));
			if (wallStrength > 0.001F) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wallPose.x(), wallPose.z()));
				visualYaw = Mth.m_14189_(wallStrength, visualYaw, wallYaw);
			}
		}
		return visualYaw;
	}

	@Override
	protected void applyRotations(RoachRiverspawnEntity animatable, PoseStack poseStack, float ageInTicks,
			float rotationYaw, float partialTick) {
		// Both the live draw and geckoRendererBones reach this, so both use the wall-adjusted yaw.
		super.applyRotations(animatable, poseStack, ageInTicks,
				ultimateVisualYaw(animatable, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, RoachRiverspawnEntity animatable, BakedGeoModel model,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Earlier values are saved so a nested call, such as a rerender, gets them back in
		// finally.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousUseShaderBoneCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Rerenders pass null. Whatever enterDraw returns is handed back to restoreDraw.
		net.minecraft.world.entity.Entity groundEntity = AnimationGroundSupport
				.enterDraw(isReRender ? null : animatable);
		try {
			// A GPU mesh is tried only on a first pass with a render type, no glow mask and
			// AnimatedWorldMesh.available().
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
				ResourceLocation capturedTexture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh gpuMesh = AnimatedWorldMesh.select(model, animatable, renderType,
						capturedTexture, bufferSource, alpha);
				if (gpuMesh != null) {
					// The flag records whether renderType equals RenderType.m_110473_ of the same
					// texture.
					this.gpuCapture = new AnimatedWorldMesh.Capture(gpuMesh, renderType == RenderType.m_110473_(capturedTexture));
				}
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
					partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submitted once, after super has walked every bone through renderCubesOfBone.
			// bufferSource must be a MultiBufferSource.BufferSource on this path because of the
			// cast.
			if (this.gpuCapture != null) {
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight,
						packedOverlay, red, green, blue, alpha);
			}
		} finally {
			// Restored even when rendering throws, so a failed draw leaves no stale capture.
			this.gpuCapture = previousCapture;
			this.useShaderBoneCache = previousUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(groundEntity);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// Tried in order: GPU capture, then the shader bone cache (used when renderBone returns
		// true), then per-cube drawing.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		if (this.useShaderBoneCache
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity animatable) {
		// Non-matching entities get three zeros. Model bounds are scaled evenly by the visual
		// scale.
		if (!(animatable instanceof RoachRiverspawnEntity entity))
			return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double visualScale = BloodWormEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale, visualScale, visualScale);
	}

	/**
	 * The mask is in force only while draw runs. The earlier mask comes back even if draw throws,
	 * so nested passes work.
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
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible are skipped.
		// Otherwise CubeGeometrySupport gets first chance to draw the cube.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * x and z are the tilt fractions signed by the wall face, each within -1 to 1. The offsets are
	 * the matching sideways shift.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity easing state. The tick sentinel forces an update on first use, and previous and
	 * current start neutral.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		/**
		 * lastActiveTick and lastContactTick give 3-tick grace windows after activity or wall
		 * contact ends.
		 */
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new RoachRiverspawnRenderer.SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		SpiderWallPose current = previous;
	}

	/**
	 * Weakly keyed, so an entity no longer referenced elsewhere does not keep its entry. Entries
	 * are also removed once the pose settles to neutral.
	 */
	private final WeakHashMap<RoachRiverspawnEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	private SpiderWallPose sampleSpiderWallPose(RoachRiverspawnEntity entity, float partialTick) {
		SpiderWallBlend state = this.spiderWallBlends.get(entity);
		// State is created only while the wall pose is active. A neutral entity with no entry
		// costs one lookup.
		if (state == null) {
			if (!entity.isSpiderWallPoseActive())
				return null;
			state = new SpiderWallBlend();
			this.spiderWallBlends.put(entity, state);
		}
		int spiderWallTick = entity.f_19797_;
		// Advance the smoothed pose once per tick, then interpolate within the tick
		if (state.tick != spiderWallTick) {
			SpiderWallPose target = spiderWallTarget(entity, state);
			// Once target and current tilt are both zero, the entry is dropped and no pose is
			// applied.
			if (target.x() == 0.0F && target.z() == 0.0F
					&& state.current.x() == 0.0F && state.current.z() == 0.0F) {
				this.spiderWallBlends.remove(entity);
				return null;
			}
			state.previous = state.current;
			// Current moves 20% of the way to target each tick: from 0 toward 1 it goes 0.2, 0.36,
			// 0.488.
			state.current = blendSpiderWall(state.previous, target, 0.2F);
			// Snaps to the target when the summed tilt and offset errors each fall under 0.002, so
			// easing ends.
			if (Math.abs(state.current.x() - target.x()) + Math.abs(state.current.z() - target.z()) < 0.002F
					&& Math.abs(state.current.offsetX() - target.offsetX())
							+ Math.abs(state.current.offsetZ() - target.offsetZ()) < 0.002D) {
				state.current = target;
			}
			state.tick = spiderWallTick;
		}
		// Eases within the tick using the clamped partialTick.
		return blendSpiderWall(state.previous, state.current,
				Mth.m_14036_(partialTick, 0.0F, 1.0F));
	}

	/**
	 * Blends each field by t: t=0 gives from, t=1 gives to.
	 */
	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float t) {
		return new SpiderWallPose(
				Mth.m_14179_(t, from.x(), to.x()),
				Mth.m_14179_(t, from.z(), to.z()),
				Mth.m_14139_(t, from.offsetX(), to.offsetX()),
				Mth.m_14139_(t, from.offsetZ(), to.offsetZ()));
	}

	private SpiderWallPose spiderWallTarget(RoachRiverspawnEntity entity, SpiderWallBlend state) {
		SpiderWallPose neutral = new SpiderWallPose(0.0F, 0.0F, 0.0D, 0.0D);
		long now = entity.f_19797_;
		// When inactive, the last target still holds for 3 ticks if m_6084_ is true and m_20159_
		// is false. A tick counter that went backwards gives neutral.
		if (entity.isSpiderWallPoseActive()) {
			state.lastActiveTick = now;
		} else if (!entity.m_6084_() || entity.m_20159_() || now < state.lastActiveTick || state.lastActiveTick < now - 3L) {
			return neutral;
		}
		// Tilt grows with how far the body could drop, i.e. how little floor supports it
		AABB bounds = entity.m_20191_();
		Level level = entity.m_9236_();
		// Shapes.m_193135_ measures, against nearby collision shapes, a drop no deeper than
		// halfWidth, so tilt stays within 0 to 1. With halfWidth 0.5 and measuredDrop -0.25, tilt
		// is 0.5.
		double halfWidth = bounds.m_82376_() * 0.5D;
		AABB supportQuery = bounds.m_82363_(0.0D, -halfWidth, 0.0D);
		double measuredDrop = Shapes.m_193135_(Direction.Axis.Y, bounds,
				level.m_186434_(entity, supportQuery), -halfWidth);
		// A zero-width box or no measurable drop means no tilt.
		if (halfWidth <= 1.0E-6D || measuredDrop >= -1.0E-6D)
			return neutral;

		float tilt = (float) Mth.m_14008_(-measuredDrop / halfWidth, 0.0D, 1.0D);
		Direction syncedFace = entity.syncedSpiderWallFace();
		// The synced face takes priority. The contact search runs only without one, and it is
		// seeded with the last face.
		RoachRiverspawnEntity.SpiderWallContact contact = syncedFace == null
				? entity.findSpiderWallContact(state.wallFace)
				: null;
		if (syncedFace == null && contact == null) {
			// Briefly keep the last wall target after losing contact
			if (state.lastWallTarget == null || now < state.lastContactTick || now - state.lastContactTick > 3L)
				return neutral;
			// Rescales the last target so its strength matches the current tilt: last x 0.8 with
			// tilt 0.4 gives t 0.5 and x 0.4. The 0.001 floor avoids dividing by zero.
			float targetStrength = Math.max(
					Math.abs(state.lastWallTarget.x()) + Math.abs(state.lastWallTarget.z()), 0.001F);
			return blendSpiderWall(neutral, state.lastWallTarget, Math.min(1.0F, tilt / targetStrength));
		}
		state.lastContactTick = now;
		// contact is non-null here whenever syncedFace is null.
		state.wallFace = syncedFace != null ? syncedFace : contact.direction();
		int faceX = state.wallFace.m_122429_();
		int faceZ = state.wallFace.m_122431_();

		double horizontalDistance;
		// Distance from the entity position to the box side facing the wall, plus the contact gap
		// when the face came from the search.
		if (faceX > 0) {
			horizontalDistance = bounds.f_82291_ - entity.m_20185_();
		} else if (faceX < 0) {
			horizontalDistance = entity.m_20185_() - bounds.f_82288_;
		} else if (faceZ > 0) {
			horizontalDistance = bounds.f_82293_ - entity.m_20189_();
		} else {
			horizontalDistance = entity.m_20189_() - bounds.f_82290_;
		}
		horizontalDistance += contact == null ? 0.0D : contact.gap();
		// faceX 1, distance 0.3 and tilt 0.5 give (0.5, 0, 0.15, 0).
		state.lastWallTarget = new SpiderWallPose(
				faceX * tilt,
				faceZ * tilt,
				faceX * horizontalDistance * tilt,
				faceZ * horizontalDistance * tilt);
		return state.lastWallTarget;
	}

	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose wallPose) {
		if (wallPose == null)
			return;
		// Translates before rotating. Full tilt of 1 turns the model 90 degrees about each axis.
		poseStack.m_85837_(wallPose.offsetX(), 0.0D, wallPose.offsetZ());
		poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F * wallPose.x()));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F * wallPose.z()));
	}

	@Override
	public void m_7392_(RoachRiverspawnEntity entity, float entityYaw, float partialTick,
			PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// Push and pop keep the wall pose off the caller's stack, even if super throws.
		poseStack.m_85836_();
		try {
			applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
			super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			poseStack.m_85849_();
		}
	}
}
