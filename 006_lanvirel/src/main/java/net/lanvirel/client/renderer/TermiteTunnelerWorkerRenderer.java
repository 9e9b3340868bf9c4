/*
 * Draws the termite tunneler worker through GeckoLib at three times model size, and also rebuilds
 * the same pose off-screen to give other code per-bone world frames and scaled default bounds. A
 * per-entity blend record, stored weakly by entity, eases the body toward a tilt and offset
 * against a nearby wall face. The record steps once per entity tick and is interpolated within the
 * tick. Both the normal draw and the bone export apply that tilt before anything else.
 * actuallyRender sets GPU-capture and shader-cache state only for the length of one draw, and
 * renderCubesOfBone reads it to choose how each bone is emitted. geckoGlowPass sets a mask that
 * renderCube uses to skip cubes in the same way.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.TermiteTunnelerWorkerEntity;
import net.lanvirel.entity.model.TermiteTunnelerWorkerModel;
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

public class TermiteTunnelerWorkerRenderer extends GeoEntityRenderer<TermiteTunnelerWorkerEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender when an animated mesh was selected; while set, bones are
     * sampled into the capture instead of being emitted as vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Decided per draw in actuallyRender and restored afterwards; lets renderCubesOfBone try
     * CubeGeometrySupport.renderBone before the default cube path.
     */
    private boolean useShaderBoneCache;
	/**
	 * Set only while geckoGlowPass runs its draw; a non-null value disables both the GPU capture
	 * and the shader cache, and filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;

	public TermiteTunnelerWorkerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TermiteTunnelerWorkerModel());
        this.f_114477_ = 0.5f;
	}

	@Override
	public RenderType getRenderType(TermiteTunnelerWorkerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When this entity check is true, the superclass chooses the render type; otherwise a type
		// is built from this renderer's texture for the entity.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110458_(this.m_5478_(animatable));
		}
	}

	@Override
public void preRender(PoseStack poseStack, TermiteTunnelerWorkerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        {
        // This scale of 3 is repeated in geckoRendererBones and geckoRendererDefaultBounds; change
        // all three together so exported frames and bounds match what is drawn.
        float s = 3.0f;
        this.scaleHeight = s;
        this.scaleWidth = s;
    }
    float previewScale = entity.geckoPreviewScale();
        // Skipped on re-render passes and when the preview scale is exactly 1, where scaling would
        // change nothing.
        if (!isReRender && previewScale != 1.0F) poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

	@Override
	protected float getDeathMaxRotation(TermiteTunnelerWorkerEntity entityLivingBaseIn) {
		// Returning 0 gives the superclass death rotation no angle to turn through.
		return 0f;
	}

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof TermiteTunnelerWorkerEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack pose = new PoseStack();
        applySpiderWallPose(pose, sampleSpiderWallPose(entity, partialTick));
        float scale = 3.0F;
        if (!Float.isFinite(scale))
            return Map.of();
        pose.m_85841_(scale, scale, scale);
        boolean isVehicle = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float rawHeadYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = rawHeadYaw - bodyYaw;
        if (isVehicle && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            // The head offset from the vehicle's body is wrapped and clamped to ±85°, and past 50°
            // (50² = 2500) the body turns 20% of the offset further. For example, head 100° and
            // vehicle body 0° give offset 85 and body 15; 85² exceeds 2500, so the body becomes 32
            // and the net head yaw 68.
            float offset = Mth.m_14036_(Mth.m_14177_(rawHeadYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = rawHeadYaw - offset;
            if (offset * offset > 2500.0F)
                bodyYaw += offset * 0.2F;
            netHeadYaw = rawHeadYaw - bodyYaw;
        }
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bedDirection = entity.m_21259_();
            if (bedDirection != null) {
                float eyeOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
                // A sleeping entity is shifted against the bed direction by its standing eye
                // height minus 0.1.
                pose.m_252880_(-bedDirection.m_122429_() * eyeOffset, 0.0F, -bedDirection.m_122431_() * eyeOffset);
            }
        }
        // The overridden applyRotations blends the yaw toward the wall direction, so the exported
        // frames turn the same way as the drawn model.
        applyRotations(entity, pose, (float) entity.f_19797_ + partialTick, bodyYaw, partialTick);
        boolean ikEvaluated = GeckoRendererSources.hasEvaluatedIkPose(entity);
        // When an IK pose has already been evaluated, animation handling is skipped so the bones
        // keep that pose.
        if (!ikEvaluated) {
        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        if (!isVehicle && entity.m_6084_()) {
            limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
            limbSwing = entity.f_267362_.m_267590_(partialTick);
            // The m_6162_ flag is the child flag passed to EntityModelData below; it triples limb
            // swing.
            if (entity.m_6162_())
                limbSwing *= 3.0F;
            if (limbSwingAmount > 1.0F)
                limbSwingAmount = 1.0F;
        }
        float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        Vec3 velocity = entity.m_20184_();
        // Mean of the absolute horizontal velocity parts; velocity (0.1, y, -0.3) gives 0.2.
        float speed = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F;
        boolean walking = speed >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
        AnimationState<TermiteTunnelerWorkerEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, walking);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        // Yaw and pitch are negated before being handed to the model data.
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(isVehicle, entity.m_6162_(), -netHeadYaw, -headPitch));
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }
        pose.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Frames are computed in pose space and then offset by this interpolated world position.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
            Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
            Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(pose, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
        // When non-null, the walk ignores every bone outside this set.
        Set<?> hierarchy = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones,
            GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
        // 1024 is the entry cap shared with geckoRendererWalk; the copy returned below is
        // immutable.
        if (result.size() >= 1024) break;
        geckoRendererWalk(pose, root, origin, result, 0, requestedBones, hierarchy);
    }
        return Map.copyOf(result);
    }

    /**
     * Depth-first walk that records each requested bone's world frame. The push and pop around
     * each bone keep its transform inside its own subtree, and finally pops even if a step throws.
     * Recursion stops at 1024 entries or depth 128.
     */
    private static void geckoRendererWalk(PoseStack pose, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requestedBones,
            Set<?> hierarchy) {
        if (result.size() >= 1024 || depth > 128 || hierarchy != null && !hierarchy.contains(bone))
            return;
        pose.m_85836_();
        try {
        // Same transform order GeckoLib uses for a bone; the pivot translation is undone only
        // after recording, so children inherit the full transform.
        RenderUtils.translateMatrixToBone(pose, bone);
        RenderUtils.translateToPivotPoint(pose, bone);
        RenderUtils.rotateMatrixAroundBone(pose, bone);
        RenderUtils.scaleMatrixForBone(pose, bone);
        if (requestedBones == null || requestedBones.contains(bone.getName())) {
            Matrix4f mat = pose.m_85850_().m_252922_();
            // Each axis is the transformed unit point minus the transformed origin, which removes
            // translation; a pure 3× scale yields an x axis of (3, 0, 0).
            Vector3f position = mat.transformPosition(new Vector3f());
            Vector3f xAxis = mat.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
            Vector3f yAxis = mat.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
            Vector3f zAxis = mat.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
            GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(position.x, position.y, position.z),
                    new Vec3(xAxis.x - position.x, xAxis.y - position.y, xAxis.z - position.z),
                    new Vec3(yAxis.x - position.x, yAxis.y - position.y, yAxis.z - position.z),
                    new Vec3(zAxis.x - position.x, zAxis.y - position.y, zAxis.z - position.z));
            // Non-finite frames are dropped rather than stored.
            if (frame.finite())
                result.put(bone.getName(), frame);
        }
        RenderUtils.translateAwayFromPivotPoint(pose, bone);
        List<GeoBone> children = bone.getChildBones();
        for (GeoBone child : children) {
            if (result.size() >= 1024) break;
            geckoRendererWalk(pose, child, origin, result, depth + 1, requestedBones, hierarchy);
        }
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Blends body yaw toward the wall direction atan2(-x, z) in degrees, weighted by |x|+|z|
     * capped at 1. For example, x = 1, z = 0 gives a target of -90° at full weight; a weight of
     * 0.001 or less leaves the yaw unchanged.
     */
    private float ultimateVisualYaw(TermiteTunnelerWorkerEntity entity, float partialTick, float bodyYaw) {
        float rotation = bodyYaw;
        SpiderWallPose wallPose = sampleSpiderWallPose(entity, partialTick);
        if (wallPose != null) {
            float weight = Math.min(1.0F, Math.abs(wallPose.x()) + Math.abs(wallPose.z()));
            if (weight > 0.001F) {
                float targetYaw = (float) Math.toDegrees(Math.atan2(-wallPose.x(), wallPose.z()));
                rotation = Mth.m_14189_(weight, rotation, targetYaw);
            }
        }
        return rotation;
    }

    @Override
    protected void applyRotations(TermiteTunnelerWorkerEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, TermiteTunnelerWorkerEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Previous values are kept so that nested or re-rendered calls get their own state back in
        // the finally block.
        var previousCapture = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        // The shader bone cache is used only on a first pass with a render type, no glow mask, and
        // Iris entity buffers in use.
        this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-render passes enter with null; the returned entity is restored in the finally block.
        Entity previousGroundAnimationEntity = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
        try {
        if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
            ResourceLocation texture = this.m_5478_(animatable);
            var activeMesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
            // The second Capture argument records whether the render type equals the one m_110473_
            // builds for this texture.
            if (activeMesh != null) this.gpuCapture = new AnimatedWorldMesh.Capture(activeMesh, renderType == RenderType.m_110473_(texture));
        }
        super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        // Submitted after the superclass draw, once every bone has been sampled; this requires
        // bufferSource to be a MultiBufferSource.BufferSource.
        if (this.gpuCapture != null)
            this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
        } finally {
            this.gpuCapture = previousCapture;
            this.useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(previousGroundAnimationEntity);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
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
        if (!(rawEntity instanceof TermiteTunnelerWorkerEntity entity))
            return new double[3];
        double scale = 3.0;
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // Model bounds scaled by the same factor of 3 used in preRender.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

	/**
	 * The mask is active only while draw runs and is restored even if draw throws, so passes can
	 * nest.
	 */
	public void geckoGlowPass(ResourceLocation mask, Runnable draw) {
		var previous = this.geckoGlowMask;
		try { this.geckoGlowMask = mask; draw.run(); }
		finally { this.geckoGlowMask = previous; }
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
					float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes that GlowMaskSupport reports as not visible are skipped;
		// otherwise CubeGeometrySupport gets the first chance to render.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

    /**
     * x and z are wall-direction components times tilt, so each lies in [-1, 1]; the offsets are
     * world translations toward the wall.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {
    }

    /**
     * Per-entity wall state: tick is the last entity tick stepped; the two last-tick fields drive
     * 3-tick grace windows; previous and current are the samples interpolated within a tick.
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
     * Weak keys let an entity's blend state be collected along with the entity.
     */
    private final WeakHashMap<TermiteTunnelerWorkerEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    /**
     * A record is created only while the wall pose is active. Each new tick, current moves 20% of
     * the way toward the target (0 → 0.2 → 0.36 → 0.488 …) and snaps to the target once within
     * 0.002. When both target and current are flat, the record is removed and null is returned, so
     * no transform is applied.
     */
    private SpiderWallPose sampleSpiderWallPose(TermiteTunnelerWorkerEntity entity, float partialTick) {
        SpiderWallBlend blend = this.spiderWallBlends.get(entity);
        if (blend == null) {
            if (!entity.isSpiderWallPoseActive()) return null;
            blend = new SpiderWallBlend();
            this.spiderWallBlends.put(entity, blend);
        }
        int tick = entity.f_19797_;
        if (blend.tick != tick) {
            SpiderWallPose target = spiderWallTarget(entity, blend);
            if (target.x() == 0.0F && target.z() == 0.0F
                    && blend.current.x() == 0.0F && blend.current.z() == 0.0F) {
                this.spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            blend.current = blendSpiderWall(blend.previous, target, 0.2F);
            if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
                    && Math.abs(blend.current.offsetX() - target.offsetX()) + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002)
                blend.current = target;
            blend.tick = tick;
        }
        // Within a tick, previous and current are blended by partialTick clamped to [0, 1].
        return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partialTick, 0.0F, 1.0F));
    }

    private static SpiderWallPose blendSpiderWall(SpiderWallPose a, SpiderWallPose b, float weight) {
        return new SpiderWallPose(
        Mth.m_14179_(weight, a.x(), b.x()),
        Mth.m_14179_(weight, a.z(), b.z()),
        Mth.m_14139_(weight, a.offsetX(), b.offsetX()),
        Mth.m_14139_(weight, a.offsetZ(), b.offsetZ()));
    }

    /**
     * Computes the tick's target pose: flat unless the wall pose is active or was active within
     * the last 3 ticks. Tilt is how far the box can move down, up to a probe of half the box
     * measure, divided by that probe. A box that can drop the full probe gives tilt 1; half the
     * probe gives 0.5.
     */
    private SpiderWallPose spiderWallTarget(TermiteTunnelerWorkerEntity entity, SpiderWallBlend blend) {
        SpiderWallPose grounded = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
        long worldTick = entity.f_19797_;
        if (entity.isSpiderWallPoseActive()) {
            blend.lastActiveTick = worldTick;
        } else if (!entity.m_6084_() || entity.m_20159_() || worldTick < blend.lastActiveTick || blend.lastActiveTick < worldTick - 3L)
            return grounded;
        AABB box = entity.m_20191_();
        Level level = entity.m_9236_();
        double probe = box.m_82376_() * 0.5;
        double down = Shapes.m_193135_(Direction.Axis.Y, box, level.m_186434_(entity, box.m_82363_(0.0, -probe, 0.0)), -probe);
        // No free space below, or a zero-size probe, means the entity is flat.
        if (probe <= 1.0E-6 || down >= -1.0E-6) return grounded;
        float tilt = (float) Mth.m_14008_(-down / probe, 0.0, 1.0);
        Direction synced = entity.syncedSpiderWallFace();
        // A wall search runs only without a synced face, seeded with the last known face.
        var contact = synced == null ? entity.findSpiderWallContact(blend.wallFace) : null;
        if (synced == null && contact == null) {
            // Within 3 ticks of the last contact, the previous target is reused, rescaled so that
            // |x|+|z| follows the current tilt; a last x of 0.8 with tilt 0.4 gives weight 0.5 and
            // x 0.4.
            if (blend.lastWallTarget != null && worldTick >= blend.lastContactTick && worldTick - blend.lastContactTick <= 3L)
                return blendSpiderWall(grounded, blend.lastWallTarget, Math.min(1.0F, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001F)));
            return grounded;
        }
        blend.lastContactTick = worldTick;
        blend.wallFace = synced != null ? synced : contact.direction();
        int wallX = blend.wallFace.m_122429_();
        int wallZ = blend.wallFace.m_122431_();
        // Distance from the entity's centre to the box face toward the wall; wallX = 1, maxX 10.3
        // and x 10 give 0.3.
        double edgeToWall = wallX > 0 ? box.f_82291_ - entity.m_20185_()
                : wallX < 0 ? entity.m_20185_() - box.f_82288_
                : wallZ > 0 ? box.f_82293_ - entity.m_20189_()
                : entity.m_20189_() - box.f_82290_;
        // The contact gap is added only when the face came from the search, not from the synced
        // value.
        double surfaceGap = edgeToWall + (contact == null ? 0.0 : contact.gap());
        blend.lastWallTarget = new SpiderWallPose(wallX * tilt, wallZ * tilt, wallX * surfaceGap * tilt, wallZ * surfaceGap * tilt);
        return blend.lastWallTarget;
    }

    /**
     * Translates first, then rotates 90°·x and -90°·z about two fixed axes; a null pose leaves the
     * stack untouched.
     */
    private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose pose) {
        if (pose == null) return;
        poseStack.m_85837_(pose.offsetX(), 0.0, pose.offsetZ());
        poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F * pose.x()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F * pose.z()));
    }

    @Override
    public void m_7392_(TermiteTunnelerWorkerEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The push and pop keep the wall transform limited to this entity's draw, including when
        // the superclass throws.
        poseStack.m_85836_();
        try {
            applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
            super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            poseStack.m_85849_();
        }
    }
}
