/*
 * Draws SolifugeSkulkerEntity through GeckoLib at a fixed scale of 5, tilts it toward a wall it
 * climbs, and hands per-bone world frames and scaled model bounds to other client code. Per-entity
 * blend state is kept in a weak map and recomputed whenever f_19797_ changes. It eases a wall pose
 * that both m_7392_ and geckoRendererBones apply before the normal rotations, and
 * ultimateVisualYaw turns the yaw toward the same wall. For the length of one draw, actuallyRender
 * sets an optional GPU mesh capture and a shader bone cache flag, which renderCubesOfBone reads to
 * choose how bones are emitted. geckoGlowPass sets a glow mask for one callback; renderCube then
 * drops cubes and actuallyRender turns off both capture and the bone cache.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SolifugeSkulkerEntity;
import net.lanvirel.entity.layer.SolifugeSkulkerLayer;
import net.lanvirel.entity.model.SolifugeSkulkerModel;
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

public class SolifugeSkulkerRenderer extends GeoEntityRenderer<SolifugeSkulkerEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when AnimatedWorldMesh.select returned a mesh. While it
	 * is set, renderCubesOfBone samples bones into it instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	/**
	 * True only during a first pass with a render type, no glow mask and Iris entity buffers in
	 * use. It lets CubeGeometrySupport.renderBone take whole bones.
	 */
	private boolean useShaderBoneCache;

	/**
	 * Set only inside geckoGlowPass. While it is non-null, renderCube filters cubes and
	 * actuallyRender skips both GPU capture and the bone cache.
	 */
	private ResourceLocation geckoGlowMask;

	public SolifugeSkulkerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SolifugeSkulkerModel());
		this.f_114477_ = 0.5f;
		// The layer receives this renderer, so it can reach geckoGlowPass and the state above.
		this.addRenderLayer(new SolifugeSkulkerLayer(this));
	}

	@Override
	public RenderType getRenderType(SolifugeSkulkerEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the choice goes to GeckoLib. Otherwise the type is built from
		// m_5478_, and the texture argument is ignored.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SolifugeSkulkerEntity model, BakedGeoModel bakedModel,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// Both scales are reset to 5 on every call, the same factor used in geckoRendererBones and
		// geckoRendererDefaultBounds.
		float s = 5f;
		this.scaleHeight = s;
		this.scaleWidth = s;
		float geckoPreviewScale = model.geckoPreviewScale();
		// The preview scale is applied only on the first pass, so layer re-renders don't compound
		// it: a preview of 0.5 stays 0.5 rather than 0.25.
		if (!isReRender && geckoPreviewScale != 1f)
			poseStack.m_85841_(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
		super.preRender(poseStack, model, bakedModel, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SolifugeSkulkerEntity entityLivingBaseIn) {
		// A zero angle means the dying entity gets no extra roll from the death rotation in
		// applyRotations.
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Rebuilds the render transform on a fresh stack without drawing, so the frames line up
		// with what m_7392_ draws. Any other entity type gets an empty map.
		if (!(rawEntity instanceof SolifugeSkulkerEntity entity))
			return Map.of();
		BakedGeoModel bakedModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		// The wall pose goes first here, just as in m_7392_, so bone frames tilt with the drawn
		// body.
		applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));

		float scale = 5f;
		if (!Float.isFinite(scale))
			return Map.of();
		poseStack.m_85841_(scale, scale, scale);

		boolean isSiting = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyRot;
		// When riding a LivingEntity, body yaw comes from the vehicle and the head offset is
		// capped at 85 either way. Past 50 (2500 is 50 squared) the body turns 20% of the way
		// toward the head. For example, a clamped offset of 80 adds 16, leaving a net head yaw of
		// 64.
		if (isSiting && entity.m_20202_() instanceof LivingEntity) {
			bodyRot = Mth.m_14189_(partialTick, ((LivingEntity) entity.m_20202_()).f_20884_, ((LivingEntity) entity.m_20202_()).f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyRot), -85, 85);
			bodyRot = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyRot += clamped * 0.2f;
			netHeadYaw = headYaw - bodyRot;
		}
		// When SLEEPING with a bed direction, the stack shifts against that direction by
		// m_20236_(STANDING) minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedOrientation = entity.m_21259_();
			if (bedOrientation != null) {
				float eyePosOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				poseStack.m_252880_(-bedOrientation.m_122429_() * eyePosOffset, 0, -bedOrientation.m_122431_() * eyePosOffset);
			}
		}

		// Goes through the override below, so the yaw used here passes through ultimateVisualYaw.
		applyRotations(entity, poseStack, entity.f_19797_ + partialTick, bodyRot, partialTick);
		// Animations are run here only when no IK pose has been evaluated. Otherwise the bones
		// keep their current state.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0;
			float limbSwing = 0;
			// Limb swing stays 0 when sitting or when m_6084_ is false. It is tripled when m_6162_
			// holds, and the amount is capped at 1.
			if (!isSiting && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				if (limbSwingAmount > 1F)
					limbSwingAmount = 1;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of the absolute f_82479_ and f_82481_ velocity reaches the
			// motion threshold and the swing amount is nonzero.
			boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F) >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<SolifugeSkulkerEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(isSiting, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
		}
		// This small step lands in every model and bone frame recorded below.
		poseStack.m_252880_(0.0F, 0.01F, 0.0F);

		LinkedHashMap<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		// Each component is interpolated by partialTick between an old field and the current
		// getter. Every frame's position is this point plus the matrix origin.
		Vec3 eyePosition = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));

		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, eyePosition);
		// Stored only when finite, and inserted before any bone frame.
		if (modelFrame.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);

		// A null name set records every bone visited. A null hierarchy lets the walk enter every
		// subtree.
		Set<String> ikBoneCache = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> hierarchy = GeckoRendererSources.selectedHierarchy(bakedModel.topLevelBones(), ikBoneCache, GeoBone::getName, GeoBone::getChildBones);
		// The 1024-entry cap is shared with the walk, so the map never grows past it.
		for (GeoBone coreGeoBone : bakedModel.topLevelBones())
			if (frames.size() >= 1024)
				break;
			else
				geckoRendererWalk(poseStack, coreGeoBone, eyePosition, frames, 0, ikBoneCache, hierarchy);

		// An unmodifiable copy, so callers can't change the cached frames.
		return Map.copyOf(frames);
	}

	/**
	 * Depth-first walk that stops at 1024 frames or past depth 128, and skips bones outside the
	 * hierarchy. The finally pairs the stack calls, so an early return at the cap still leaves the
	 * stack balanced.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone geoBone, Vec3 eyePosition,
			Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> ikBoneCache, Set<?> hierarchy) {
		if (frames.size() >= 1024 || depth > 128 || hierarchy != null && !hierarchy.contains(geoBone))
			return;
		poseStack.m_85836_();
		try {
			// Bone transforms in the same order GeckoLib uses when drawing, so the recorded matrix
			// matches the rendered bone.
			RenderUtils.translateMatrixToBone(poseStack, geoBone);
			RenderUtils.translateToPivotPoint(poseStack, geoBone);
			RenderUtils.rotateMatrixAroundBone(poseStack, geoBone);
			RenderUtils.scaleMatrixForBone(poseStack, geoBone);

			if (ikBoneCache == null || ikBoneCache.contains(geoBone.getName())) {
				Matrix4f matrix = poseStack.m_85850_().m_252922_();
				// The axes are the images of unit vectors minus the image of the origin, so they
				// carry rotation and scale but no translation. With only a uniform scale of 5 on
				// the stack, the x axis comes out (5, 0, 0).
				Vector3f origin = matrix.transformPosition(new Vector3f());
				Vector3f xAxis = matrix.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f yAxis = matrix.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f zAxis = matrix.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						eyePosition.m_82520_(origin.x, origin.y, origin.z),
						new Vec3(xAxis.x - origin.x, xAxis.y - origin.y, xAxis.z - origin.z),
						new Vec3(yAxis.x - origin.x, yAxis.y - origin.y, yAxis.z - origin.z),
						new Vec3(zAxis.x - origin.x, zAxis.y - origin.y, zAxis.z - origin.z));
				// A non-finite frame is dropped, but its children are still walked.
				if (frame.finite())
					frames.put(geoBone.getName(), frame);
			}

			// Children inherit this bone's transform after the pivot is undone.
			RenderUtils.translateAwayFromPivotPoint(poseStack, geoBone);
			for (GeoBone childBone : geoBone.getChildBones()) {
				if (frames.size() >= 1024)
					return;
				geckoRendererWalk(poseStack, childBone, eyePosition, frames, depth + 1, ikBoneCache, hierarchy);
			}
		} finally {
			poseStack.m_85849_();
		}
	}

	/**
	 * Starts from the entity's own sampled yaw and pulls it toward the wall by a weight of min(1,
	 * |x| + |z|) of the wall pose. For x 0.5 and z 0 the weight is 0.5 and the wall yaw is
	 * atan2(-0.5, 0), that is -90 degrees. Weights at or below 0.001 leave the yaw unchanged.
	 */
	private float ultimateVisualYaw(SolifugeSkulkerEntity entity, float partialTick, float bodyYaw) {
		float visualYaw = entity.ultimateSampleVisualYaw(partialTick, bodyYaw);
		SpiderWallPose wallPose = sampleSpiderWallPose(entity, partialTick);
		if (wallPose != null) {
			float amount = Math.min(1f, Math.abs(wallPose.x()) + Math.abs(wallPose.z()));
			if (amount > 0.001f) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wallPose.x(), wallPose.z()));
				visualYaw = Mth.m_14189_(amount, visualYaw, wallYaw);
			}
		}
		return visualYaw;
	}

	@Override
	protected void applyRotations(SolifugeSkulkerEntity entity, PoseStack poseStack, float ageInTicks, float yaw,
			float partialTick) {
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, yaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, SolifugeSkulkerEntity animatable, BakedGeoModel model,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The previous capture, flag and ground animator are saved and restored in finally, so a
		// nested render from a layer cannot leave its state behind.
		AnimatedWorldMesh.Capture parentCapture = gpuCapture;
		gpuCapture = null;
		boolean parentShaderBoneCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity previousGroundAnimator = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			// Capture is tried only on a first pass without a glow mask. The second Capture
			// argument records whether renderType equals m_110473_ of this texture.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null
					&& geckoGlowMask == null) {
				var resourceLocation = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, resourceLocation,
						bufferSource, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh,
						renderType == RenderType.m_110473_(resourceLocation));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick,
					packedLight, packedOverlay, red, green, blue, alpha);
			// Bones were sampled during the super call, so the captured mesh is submitted
			// afterwards. This needs bufferSource to be a MultiBufferSource.BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight,
						packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = parentCapture;
			this.useShaderBoneCache = parentShaderBoneCache;
			AnimationGroundSupport.restoreDraw(previousGroundAnimator);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// In order: GPU capture sampling, then the shader bone cache when renderBone reports
		// success, then the ordinary GeckoLib path.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer,
				packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// Other entity types get three zeros.
		if (!(rawEntity instanceof SolifugeSkulkerEntity entity))
			return new double[3];
		double scale = 5d;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The model bounds are scaled by 5 on each axis, the same factor as rendering.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The mask lasts only for the run of pass. The previous value comes back even if pass throws,
	 * so nested passes restore correctly.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable pass) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			pass.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// With a mask set, cubes that GlowMaskSupport reports as not visible are skipped. A true
		// result from CubeGeometrySupport.render means the cube is already handled.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay,
				red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * x and z are tilt weights, turned into 90-degree multiples in applySpiderWallPose. The
	 * offsets are applied to the stack before those rotations.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity easing state: previous and current poses for partial-tick interpolation, the last
	 * tick computed, and grace-period ticks for activity and wall contact.
	 */
	private static final class SpiderWallBlend {
		/**
		 * Starts below any real tick, so the first sample always computes a target.
		 */
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0d, 0d);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entry go when its entity is no longer referenced. Entries are also removed
	 * once the pose settles at zero.
	 */
	private final WeakHashMap<SolifugeSkulkerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * State is created only while the wall pose is active. Once per f_19797_ value, current moves
	 * toward the target with weight 0.2, and each frame returns the blend of previous and current
	 * at the partial tick limited to 0..1.
	 */
	private SpiderWallPose sampleSpiderWallPose(SolifugeSkulkerEntity entity, float partial) {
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
			// Nothing to ease in or out, so the entry is dropped and null makes
			// applySpiderWallPose do nothing.
			if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.2f);
			// Snaps to the target when both the tilt and offset differences sum below 0.002, so
			// the easing ends.
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
				blend.current = target;
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partial, 0f, 1f));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(
				Mth.m_14179_(weight, from.x(), to.x()),
				Mth.m_14179_(weight, from.z(), to.z()),
				Mth.m_14139_(weight, from.offsetX(), to.offsetX()),
				Mth.m_14139_(weight, from.offsetZ(), to.offsetZ()));
	}

	// Tilt toward the wall face, scaled by how far the ground below has dropped away.
	private SpiderWallPose spiderWallTarget(SolifugeSkulkerEntity entity, SpiderWallBlend blend) {
		SpiderWallPose none = new SpiderWallPose(0f, 0f, 0d, 0d);
		// Inactive poses still get a target for up to 3 ticks after lastActiveTick. Active last at
		// tick 100 still works at 103 but not at 104. There is no grace if m_6084_ is false,
		// m_20159_ holds, or the tick went backwards.
		long tick = entity.f_19797_;
		if (entity.isSpiderWallPoseActive())
			blend.lastActiveTick = tick;
		else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick || blend.lastActiveTick < tick - 3L)
			return none;

		AABB bounds = entity.m_20191_();
		Level level = entity.m_9236_();
		// Probes half of m_82376_ below the box. A result below -1.0E-6 means the probe moved, and
		// tilt is that distance over the probe: -(-0.25) / 0.5 gives 0.5 before being bounded to
		// 0..1.
		double probe = bounds.m_82376_() * 0.5d;
		double tiltAmount = Shapes.m_193135_(Direction.Axis.Y, bounds,
				level.m_186434_(entity, bounds.m_82363_(0d, -probe, 0d)), -probe);
		if (probe <= 1.0E-6d || tiltAmount >= -1.0E-6d)
			return none;

		float tilt = (float) Mth.m_14008_(-tiltAmount / probe, 0d, 1d);
		Direction wallFace = entity.syncedSpiderWallFace();
		// The synced face wins. A contact search, hinted with the last remembered face, runs only
		// when no face is synced.
		SolifugeSkulkerEntity.SpiderWallContact contact = wallFace == null
				? entity.findSpiderWallContact(blend.wallFace)
				: null;
		if (wallFace == null && contact == null) {
			// With no face, the last target is reused for up to 3 ticks after contact, with its
			// weight set so |x| + |z| follows tilt. A last x of 0.8 with tilt 0.4 gives weight
			// 0.5.
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
				return blendSpiderWall(none, blend.lastWallTarget,
						Math.min(1f, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
			return none;
		}
		blend.lastContactTick = tick;
		blend.wallFace = wallFace != null ? wallFace : contact.direction();
		int dx = blend.wallFace.m_122429_();
		int dz = blend.wallFace.m_122431_();
		// Distance from the entity position to the side of its box picked by the sign of dx, with
		// dz checked only when dx is 0.
		double downhill = dx > 0 ? bounds.f_82291_ - entity.m_20185_()
				: dx < 0 ? entity.m_20185_() - bounds.f_82288_
				: dz > 0 ? bounds.f_82293_ - entity.m_20189_()
				: entity.m_20189_() - bounds.f_82290_;
		// The contact gap is added only when the face came from a contact search.
		double surfaceDistance = downhill + (contact == null ? 0d : contact.gap());
		// For dx 1, tilt 0.5 and a surface distance of 0.6, the target is (0.5, 0, 0.3, 0).
		blend.lastWallTarget = new SpiderWallPose(dx * tilt, dz * tilt, dx * surfaceDistance * tilt, dz * surfaceDistance * tilt);
		return blend.lastWallTarget;
	}

	/**
	 * Null is a no-op. The offset comes before the rotations, so full tilt 1 turns the body 90
	 * degrees about the pivot shifted toward the wall.
	 */
	private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose wall) {
		if (wall == null)
			return;
		poseStack.m_85837_(wall.offsetX(), 0d, wall.offsetZ());
		poseStack.m_252781_(Axis.f_252403_.m_252977_(90f * wall.x()));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-90f * wall.z()));
	}

	@Override
	public void m_7392_(SolifugeSkulkerEntity entity, float yaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		// The wall pose stays inside this paired stack scope, so its tilt cannot leak into
		// whatever renders next.
		poseStack.m_85836_();
		try {
			applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
			super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			poseStack.m_85849_();
		}
	}
}
