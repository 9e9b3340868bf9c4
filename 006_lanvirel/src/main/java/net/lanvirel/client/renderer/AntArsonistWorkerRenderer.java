/*
 * Draws the ant arsonist worker through GeckoLib at three times model size, and also gives other
 * code world-space bone frames and default model bounds. A per-entity wall pose is worked out once
 * per tick from a collision probe. It is eased toward its target and interpolated by partial tick,
 * then applied both to the drawn pose stack and to the off-screen bone sampling so the two agree.
 * Bone geometry can go to a GPU mesh capture, a shader bone cache, per-cube helpers or the default
 * path. actuallyRender and geckoGlowPass pick between these through instance fields that they set
 * and restore around each draw.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.lanvirel.entity.layer.AntArsonistWorkerLayer;
import net.lanvirel.entity.model.AntArsonistWorkerModel;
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

/**
 * Implements the two source interfaces so that other code can ask this renderer for bone frames
 * and default bounds.
 */
public class AntArsonistWorkerRenderer extends GeoEntityRenderer<AntArsonistWorkerEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public AntArsonistWorkerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new AntArsonistWorkerModel());
		this.f_114477_ = 0.5F;
		addRenderLayer(new AntArsonistWorkerLayer(this));
	}

	@Override
	public RenderType getRenderType(AntArsonistWorkerEntity animatable, ResourceLocation texture,
			net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, GeckoLib's default render type is kept. Otherwise a type is built
		// from this renderer's texture through RenderType.m_110458_.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, AntArsonistWorkerEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// Both scale fields are reset to 3 on every pass before the superclass uses them. This is
		// the same factor used by geckoRendererBones and geckoRendererDefaultBounds.
		this.scaleHeight = 3.0F;
		this.scaleWidth = 3.0F;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only outside re-render passes, so it is never multiplied in
		// twice. A scale of exactly 1 is skipped.
		if (!isReRender && previewScale != 1F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay,
				red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(AntArsonistWorkerEntity entityLivingBaseIn) {
		// Zero means the death animation adds no rotation.
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type gets an empty map.
		if (!(rawEntity instanceof AntArsonistWorkerEntity entity))
			return Map.of();
		// Rebuilds the render transform chain on a fresh PoseStack: wall pose, scale, sleeping
		// offset, then rotations. The sampled frames therefore follow the same steps as the drawn
		// model.
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
		float visualScale = 3.0F;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		// Sitting needs both riding and a vehicle whose shouldRiderSit is true.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle, body yaw follows the vehicle and the head offset is clamped to ±85
		// degrees. Past 50 degrees (2500 is 50 squared), the body moves a further 20% of the
		// offset. For example, head 100 and vehicle 0 give clamped 85 and body 15, then 15 + 17 =
		// 32, so netHeadYaw is 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85F, 85F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500F) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against its bed direction's x and z steps by its
		// standing-pose m_20236_ minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0F, -bed.m_122431_() * offset);
			}
		}
		// The age is the tick count plus partialTick. The overridden applyRotations also folds in
		// the wall-facing yaw.
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are driven here only when no IK pose has been evaluated for this entity.
		// Otherwise the bones are read as they stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0F;
			float limbAmount = 0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				// Limb swing triples when m_6162_ is true, and limb amount is capped at 1.
				if (entity.m_6162_())
					limbSwing *= 3F;
				limbAmount = Math.min(1F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// The average of the absolute x and z velocity must reach the motion threshold. For
			// example, 0.02 and 0.04 average to 0.03. Limbs must also be swinging.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity)
					&& limbAmount != 0F;
			AnimationState<AntArsonistWorkerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and head pitch are both negated before they reach the model data.
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// Small upward offset applied before sampling the bone frames.
		stack.m_252880_(0F, 0.01F, 0F);
		// The walk stops adding entries once 1024 exist. The result is returned as an unmodifiable
		// copy.
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Each axis is interpolated by partialTick. Offsets taken from the stack are added to this
		// origin.
		Vec3 origin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames with non-finite values are left out.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// If selected is null, every bone is visited. Otherwise a bone missing from it is skipped
		// together with its children.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Walks bones depth first. For each bone it pushes the bone transforms, samples a frame at the
	 * pivot, undoes the pivot, then visits the children. Recursion stops at depth 128 or at 1024
	 * entries.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result,
			int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.m_85836_();
		try {
			// The order is translate, move to pivot, rotate, scale. This matches the order
			// GeckoLib uses when it draws a bone.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// Transforms the zero point and the three unit points. Subtracting the transformed
				// zero point leaves axis vectors that carry rotation and scale. With scale 3 and
				// no rotation, the x axis comes out as (3,0,0).
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are placed after the pivot is undone, which is how they are positioned
			// during rendering.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// This pop pairs with the push above, so the caller's stack comes back unchanged even
			// if an exception is thrown.
			stack.m_85849_();
		}
	}

	/**
	 * Turns the body yaw toward the wall, weighted by tilt. For example, wall x 0.5 and z 0 give
	 * tilt 0.5 and wallYaw atan2(-0.5, 0) = -90. m_14189_ then blends halfway from the body yaw
	 * toward -90.
	 */
	private float ultimateVisualYaw(AntArsonistWorkerEntity entity, float partialTick, float vanillaYaw) {
		float yaw = vanillaYaw;
		SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
		if (wall != null) {
			float tilt = Math.min(1F, Math.abs(wall.x()) + Math.abs(wall.z()));
			if (tilt > 1.0E-3F) {
				float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
				yaw = Mth.m_14189_(tilt, yaw, wallYaw);
			}
		}
		return yaw;
	}

	@Override
	protected void applyRotations(AntArsonistWorkerEntity entity, PoseStack stack, float age, float bodyYaw,
			float partialTick) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	/**
	 * Non-null only inside actuallyRender after a mesh is selected. While set, renderCubesOfBone
	 * samples bones instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	private ResourceLocation geckoGlowMask;

	@Override
	public void actuallyRender(PoseStack stack, AntArsonistWorkerEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// The earlier field values are saved here and restored in finally. A call made while
		// another is running then leaves the outer state intact.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader cache is used only on a first pass that has a render type, outside glow
		// passes, and when AnimatedWorldMesh reports its entity-buffer mode.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes hand null to enterDraw. The returned entity goes back to restoreDraw in
		// finally.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green,
					blue, alpha);
			// Once the superclass has run every bone through renderCubesOfBone, the captured mesh
			// is submitted once. buffers must be a BufferSource for this cast to succeed.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// Tries the GPU capture first. Next comes the shader cache helper, but only if it reports
		// the bone as handled. Otherwise the default path runs.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Any other entity type gets three zeros. Otherwise the model bounds are scaled by 3 on
		// each axis, the same factor preRender uses.
		if (!(raw instanceof AntArsonistWorkerEntity entity))
			return new double[3];
		double scale = 3.0;
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Sets the glow mask only while draw runs and restores the earlier mask even on an exception.
	 * While it is set, renderCube skips cubes that GlowMaskSupport reports as not visible.
	 * actuallyRender also turns off GPU capture and the shader cache.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// CubeGeometrySupport gets the first try. If it returns false, the superclass draws the
		// cube.
		if (net.lanvirel.client.renderer.CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

	/**
	 * x and z are per-axis tilt factors between -1 and 1, which become rotations of 90 degrees
	 * times the factor. offsetX and offsetZ are the horizontal shift applied before those
	 * rotations.
	 */
	private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
	}

	/**
	 * Per-entity blend state. The MIN_VALUE tick makes sure the first sample always updates.
	 * previous and current hold the pair that partial ticks interpolate between.
	 */
	private static final class SpiderWallBlend {
		int tick = Integer.MIN_VALUE;
		Direction wallFace;
		long lastActiveTick = Long.MIN_VALUE;
		long lastContactTick = Long.MIN_VALUE;
		SpiderWallPose lastWallTarget;
		SpiderWallPose previous = new SpiderWallPose(0F, 0F, 0D, 0D);
		SpiderWallPose current = previous;
	}

	/**
	 * Weak keys let an entry go once its entity is no longer reachable. Entries are also removed
	 * when the entity is back upright.
	 */
	private final WeakHashMap<AntArsonistWorkerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

	/**
	 * An entry is created only once the pose becomes active. On each new tick, current moves 20%
	 * toward the target and snaps to it within 0.002. From 0 toward 1, x goes 0.2, 0.36, 0.488,
	 * and so on.
	 */
	private SpiderWallPose sampleSpiderWallPose(AntArsonistWorkerEntity entity, float partial) {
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
			// Fully upright and already settled, so the entry is dropped and null is returned.
			// applySpiderWallPose then does nothing.
			if (target.x() == 0F && target.z() == 0F && blend.current.x() == 0F && blend.current.z() == 0F) {
				spiderWallBlends.remove(entity);
				return null;
			}
			blend.previous = blend.current;
			blend.current = blendSpiderWall(blend.previous, target, 0.20F);
			if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
					&& Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D)
				blend.current = target;
			// Storing the tick lets repeated calls in the same tick, from rendering and from bone
			// sampling, share one previous and current pair.
			blend.tick = tick;
		}
		return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partial, 0F, 1F));
	}

	private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
		return new SpiderWallPose(Mth.m_14179_(weight, from.x(), to.x()), Mth.m_14179_(weight, from.z(), to.z()),
				Mth.m_14139_(weight, from.offsetX(), to.offsetX()), Mth.m_14139_(weight, from.offsetZ(), to.offsetZ()));
	}

	/**
	 * After activity ends, probing continues for up to 3 ticks. The result is upright when m_6084_
	 * is false, when m_20159_ is true, or once the tick falls outside that window.
	 */
	private SpiderWallPose spiderWallTarget(AntArsonistWorkerEntity entity, SpiderWallBlend blend) {
		SpiderWallPose upright = new SpiderWallPose(0F, 0F, 0D, 0D);
		long tick = entity.f_19797_;
		if (entity.isSpiderWallPoseActive()) {
			blend.lastActiveTick = tick;
		} else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick
				|| blend.lastActiveTick < tick - 3L) {
			return upright;
		}
		AABB box = entity.m_20191_();
		Level level = entity.m_9236_();
		double clearance = box.m_82376_() * 0.5D;
		// The probe allows movement of up to half the box height downward. If the box can barely
		// move down, the pose stays upright.
		double down = Shapes.m_193135_(Direction.Axis.Y, box,
				level.m_186434_(entity, box.m_82363_(0D, -clearance, 0D)), -clearance);
		if (clearance <= 1.0E-6D || down >= -1.0E-6D)
			return upright;
		// Tilt is the free fraction of the probe. With a box height of 1, clearance is 0.5, and a
		// free 0.25 gives tilt 0.5.
		float tilt = (float) Mth.m_14008_(-down / clearance, 0D, 1D);
		Direction face = entity.syncedSpiderWallFace();
		AntArsonistWorkerEntity.SpiderWallContact contact = face == null
				? entity.findSpiderWallContact(blend.wallFace)
				: null;
		// With no face found, the last target is reused for 3 ticks after contact, rescaled to the
		// current tilt. Last x 0.8 with tilt 0.4 gives weight 0.5, so x becomes 0.4.
		if (face == null && contact == null) {
			if (blend.lastWallTarget != null && tick >= blend.lastContactTick
					&& tick - blend.lastContactTick <= 3L) {
				return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1F,
						tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
			}
			return upright;
		}
		blend.lastContactTick = tick;
		blend.wallFace = face == null ? contact.direction() : face;
		int x = blend.wallFace.m_122429_();
		int z = blend.wallFace.m_122431_();
		// edge is the distance from the entity's position to the box side facing the wall. A
		// contact found by search adds its gap. For example, edge 0.3 plus gap 0.1 at tilt 1 gives
		// an offset of 0.4.
		double edge = x > 0 ? box.f_82291_ - entity.m_20185_()
				: x < 0 ? entity.m_20185_() - box.f_82288_
						: z > 0 ? box.f_82293_ - entity.m_20189_() : entity.m_20189_() - box.f_82290_;
		double distance = edge + (contact == null ? 0D : contact.gap());
		blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
		return blend.lastWallTarget;
	}

	/**
	 * Translates first and then rotates about two axes. A full factor of 1 gives a 90 degree turn.
	 */
	private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
		if (wall == null)
			return;
		stack.m_85837_(wall.offsetX(), 0D, wall.offsetZ());
		stack.m_252781_(Axis.f_252403_.m_252977_(90F * wall.x()));
		stack.m_252781_(Axis.f_252529_.m_252977_(-90F * wall.z()));
	}

	@Override
	public void m_7392_(AntArsonistWorkerEntity entity, float yaw, float partial, PoseStack stack,
			MultiBufferSource buffers, int light) {
		// Push and pop keep the wall translation and rotation from reaching the caller's stack.
		stack.m_85836_();
		try {
			applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
			super.m_7392_(entity, yaw, partial, stack, buffers, light);
		} finally {
			stack.m_85849_();
		}
	}
}
