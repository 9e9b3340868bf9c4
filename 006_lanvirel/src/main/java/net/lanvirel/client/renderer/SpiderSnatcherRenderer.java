/*
 * Draws the spider snatcher through GeckoLib and adds a wall-climb tilt, a per-frame visual scale,
 * a GPU mesh capture path, a shader bone cache and a glow-mask pass on top of the standard entity
 * render. The wall tilt is kept per entity in a weak map, stepped once per game tick toward a
 * target worked out from collisions below the entity, then interpolated by partial tick for both
 * drawing and bone sampling. The fields gpuCapture, useShaderBoneCache and geckoGlowMask are set
 * for the length of a draw or glow pass and restored in finally blocks, and renderCubesOfBone and
 * renderCube read them to choose a drawing path. geckoRendererBones rebuilds the render transform
 * on a separate PoseStack to report world-space bone frames without drawing anything.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderSnatcherEntity;
import net.lanvirel.entity.layer.SpiderSnatcherLayer;
import net.lanvirel.entity.model.SpiderSnatcherModel;
import net.lanvirel.procedures.SpiderSnatcherEntityVisualScaleProcedure;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class SpiderSnatcherRenderer extends GeoEntityRenderer<SpiderSnatcherEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Non-null only inside a first-pass actuallyRender where AnimatedWorldMesh selected a mesh;
     * while it is set, renderCubesOfBone samples bones into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only during a first pass with a render type, no glow mask, and AnimatedWorldMesh
     * reporting Iris entity buffers.
     */
    private boolean useShaderBoneCache;
    /**
     * Set only inside geckoGlowPass; while non-null it blocks GPU capture and the shader cache,
     * and renderCube drops cubes the mask hides.
     */
    private ResourceLocation geckoGlowMask;

    public SpiderSnatcherRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SpiderSnatcherModel());
        this.f_114477_ = 2f;
        this.addRenderLayer(new SpiderSnatcherLayer(this));
    }

    /**
     * In the visible branch the texture argument is ignored and the render type is built from
     * m_5478_ for the entity.
     */
    @Override
    public RenderType getRenderType(SpiderSnatcherEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {

        // If the entity is invisible, use normal rendering
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);

        // Otherwise use a fixed rendertype with the entity's texture
        return RenderType.m_110458_(m_5478_(animatable));
    }

    /**
     * The scale fields are written before the super call, so anything that call does with
     * scaleHeight and scaleWidth uses the scale computed for this frame.
     */
    @Override
    public void preRender(PoseStack poseStack, SpiderSnatcherEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        {
            Level world = entity.m_9236_();
            double x = entity.m_20185_();
            double y = entity.m_20186_();
            double z = entity.m_20189_();
            float scale = (float) SpiderSnatcherEntityVisualScaleProcedure.execute(entity);
            scaleHeight = scale;
            scaleWidth = scale;
        }
        float previewScale = entity.geckoPreviewScale();
        // The preview scale is applied only on the first pass, not on re-render passes, and a
        // value of exactly 1 skips the multiply.
        if (!isReRender && previewScale != 1.0F)
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Returns an immutable map whose model frame comes first, followed by bones in depth-first
     * order; other entity types get an empty map.
     */
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof SpiderSnatcherEntity entity)) return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // The wall pose goes on first, in the same order m_7392_ uses before the regular render.
        applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
        Level world = entity.m_9236_();
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        float visualScale = (float) SpiderSnatcherEntityVisualScaleProcedure.execute(entity);
        // A NaN or infinite scale would make every frame non-finite, so an empty map is returned
        // instead.
        if (!Float.isFinite(visualScale)) return Map.of();

        stack.m_85841_(visualScale, visualScale, visualScale);

        boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;

        // While riding a living vehicle, body yaw follows the vehicle and the head stays within 85
        // degrees of it; past 50 degrees (2500 is 50 squared) the body turns a further 20% toward
        // the head. Example: headYaw 100 and vehicle yaw 0 clamp to 85, giving body 15 plus 17,
        // which is 32, and netHeadYaw 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - clamped;

            if (clamped * clamped > 2500)
                bodyYaw += clamped * 0.2f;

            netHeadYaw = headYaw - bodyYaw;
        }

        // A sleeping entity with a bed direction is shifted against that direction's X and Z steps
        // by the standing-pose value minus 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();

            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
                stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
            }
        }

        // Age is tickCount plus partial tick, and the overridden applyRotations also blends the
        // body yaw toward the wall yaw.
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

        // Animations run here only when no IK pose has been evaluated for the entity; otherwise
        // the bones are read as they are already posed.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0f;
            float limbSwingAmount = 0f;

            if (!shouldSit && entity.m_6084_()) {
                limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);

                if (entity.m_6162_())
                    limbSwing *= 3f;

                // Limb swing amount is capped at 1; a sitting or m_6084_-false entity keeps both
                // values at 0.
                if (limbSwingAmount > 1f)
                    limbSwingAmount = 1f;
            }

            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Moving means the mean of absolute X and Z velocity reaches the threshold with a
            // nonzero swing amount. Example: velocity 0.1 and 0.05 gives 0.075.
            boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= getMotionAnimThreshold(entity)
                    && limbSwingAmount != 0f;
            AnimationState<SpiderSnatcherEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount,
                    partialTick, isMoving);
            long instanceId = getInstanceId(entity);

            animationState.setData(DataTickets.TICK, entity.getTick(entity));
            animationState.setData(DataTickets.ENTITY, entity);
            // Head yaw and pitch are passed negated into the model data.
            animationState.setData(DataTickets.ENTITY_MODEL_DATA,
                            new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
            getGeoModel().handleAnimations(entity, instanceId, animationState);
        }

        // A 0.01 upward lift is added after animation and before any frame is read.
        stack.m_252880_(0.0F, 0.01F, 0.0F);

        java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
        // The origin is interpolated between the previous and current positions; bone positions
        // from the stack are added to it.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, x), Mth.m_14139_(partialTick, entity.f_19791_, y),
                Mth.m_14139_(partialTick, entity.f_19792_, z));
        var modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        var requested = GeckoRendererSources.requestedBones(rawEntity);
        var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The walk stops once 1024 frames are collected, counting the model frame.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * A null selected set visits every bone, and a null requested set records every visited bone;
     * an unselected bone skips its whole subtree.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
                                            java.util.Map<String, GeckoRendererBoneFrame> result, int depth,
                                            java.util.Set<String> requested,
                                            java.util.Set<?> selected) {
        // Stop at 1024 collected bones or a hierarchy depth beyond 128
        if (result.size() >= 1024
                || depth > 128
                || selected != null && !selected.contains(bone)) return;
        // Each bone pushes its own stack entry so siblings start from the parent transform; the
        // finally pop runs on every return path.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                // The bone origin and the three unit points are transformed, and subtracting the
                // origin gives axis vectors that carry scale. Example: a bone scaled by 2 on X
                // yields an X axis of length 2.
                var matrix = stack.m_85850_().m_252922_();
                var p = matrix.transformPosition(new Vector3f());
                var x = matrix.transformPosition(new Vector3f(1, 0, 0));
                var y = matrix.transformPosition(new Vector3f(0, 1, 0));
                var z = matrix.transformPosition(new Vector3f(0, 0, 1));
                var frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            // Moving back off the pivot before recursing lets each child apply its own pivot from
            // the parent's frame.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                // Checked again per child so siblings also stop once the cap is reached.
                if (result.size() >= 1024) return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    /**
     * Strength is the wall pose's abs(x) plus abs(z), capped at 1, and the yaw is interpolated
     * from the body yaw toward atan2(-x, z) in degrees. Example: x 1 and z 0 give strength 1 and a
     * wall yaw of -90.
     */
    private float ultimateVisualYaw(SpiderSnatcherEntity entity, float partialTick, float vanillaYaw) {
        float yaw = vanillaYaw;
        var wall = sampleSpiderWallPose(entity, partialTick);
        if (wall != null) {
            float strength = Math.min(1.0f, Math.abs(wall.x()) + Math.abs(wall.z()));
            if (strength > 0.001f) {
                float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
                yaw = Mth.m_14189_(strength, yaw, wallYaw);
            }
        }
        return yaw;
    }

    @Override
    protected void applyRotations(SpiderSnatcherEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderSnatcherEntity entity, BakedGeoModel model, RenderType type,
                               MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
                               int light, int overlay, float red, float green, float blue, float alpha) {
        // The previous field values are saved so a nested actuallyRender gets them back in the
        // finally block.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-render passes pass null; the returned value is handed back to restoreDraw afterwards.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // Capture needs a first pass, an available mesh path, a render type and no glow mask.
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture,
                        buffers, alpha);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
                    red, green, blue, alpha);
            // Submitting after super lets renderCubesOfBone sample every bone first; buffers must
            // then be a BufferSource or the cast throws.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
                        red, green, blue, alpha);
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
                                  float red, float green, float blue, float alpha) {
        // Capture sampling wins over the shader bone cache, and GeckoLib's own cube rendering is
        // used only when neither path takes the bone.
        if (gpuCapture != null)
            gpuCapture.sample(bone, stack);
        else if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay,
                red, green, blue, alpha)) {
            return;
        } else
            super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get three zeros; the model bounds are scaled evenly by the visual
        // scale.
        if (!(raw instanceof SpiderSnatcherEntity entity)) return new double[3];
        Level world = entity.m_9236_();
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        double scale = SpiderSnatcherEntityVisualScaleProcedure.execute(entity);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * The previous mask is restored even if draw throws, so nested glow passes unwind correctly.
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

    /**
     * Skips cubes hidden by the active glow mask, then tries the custom cube
     * geometry path before falling back to GeckoLib.
     */
    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay,
                           float red, float green, float blue, float alpha) {
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }

    /**
     * x and z are the tilt weights, each a direction step times a strength from 0 to 1, and the
     * offsets are the matching horizontal shift.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}
    /**
     * Tracks, per entity, the tick of the last update, the last wall face, the ticks of the last
     * active state and last contact, and the two poses that partial ticks interpolate between.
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
     * Weak keys mean an entity that is no longer referenced elsewhere does not stay in this map.
     */
    private final WeakHashMap<SpiderSnatcherEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    /**
     * Steps the pose at most once per tick, moving 20% toward the target and snapping when within
     * 0.002, then blends previous and current by the clamped partial tick. Example: from 0 toward
     * 1 the current value goes 0.2, then 0.36.
     */
    private SpiderWallPose sampleSpiderWallPose(SpiderSnatcherEntity entity, float partial) {
        SpiderWallBlend blend = spiderWallBlends.get(entity);
        if (blend == null) {
            // No entry is created until the entity reports an active wall pose.
            if (!entity.isSpiderWallPoseActive()) return null;
            spiderWallBlends.put(entity, blend = new SpiderWallBlend());
        }
        int tick = entity.f_19797_;
        if (blend.tick != tick) {
            var target = spiderWallTarget(entity, blend);
            // The entry is dropped only when both the target and the current pose are fully
            // upright.
            if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f
                    && blend.current.z() == 0f) {
                spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            blend.current = blendSpiderWall(blend.previous, target, 0.2f);
            if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
                    && Math.abs(blend.current.offsetX() - target.offsetX())
                    + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002d)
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

    /**
     * After the wall pose goes inactive, the target stays live for up to 3 ticks, unless the
     * entity is not m_6084_, is riding, or the tick count went backwards.
     */
    private SpiderWallPose spiderWallTarget(SpiderSnatcherEntity entity, SpiderWallBlend blend) {
        SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0d, 0d);
        long tick = entity.f_19797_;
        if (entity.isSpiderWallPoseActive()) blend.lastActiveTick = tick;
        else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick
                || blend.lastActiveTick < tick - 3L)
            return upright;

        var box = entity.m_20191_();
        var level = entity.m_9236_();
        // maxDrop is half the box's Y size; drop is how far the collision shapes below allow a
        // downward move, so a value near 0 means support directly underneath and the pose stays
        // upright.
        double maxDrop = box.m_82376_() * 0.5d;
        double drop = Shapes.m_193135_(Direction.Axis.Y, box,
                level.m_186434_(entity, box.m_82363_(0d, -maxDrop, 0d)), -maxDrop);
        if (maxDrop <= 1.0E-6d || drop >= -1.0E-6d) return upright;

        // Example: maxDrop 0.5 with support 0.2 below gives drop -0.2 and strength 0.4.
        float strength = (float) Mth.m_14008_(-drop / maxDrop, 0d, 1d);
        // The synced face is preferred; a contact search runs only without one and takes the last
        // face as its hint.
        Direction face = entity.syncedSpiderWallFace();
        SpiderSnatcherEntity.SpiderWallContact contact = face == null
                ? entity.findSpiderWallContact(blend.wallFace) : null;
        if (face == null && contact == null) {
            // For up to 3 ticks after contact is lost, the last target is rescaled to the current
            // strength, capped at 1. Example: last x 0.8 at strength 0.4 gives weight 0.5 and x
            // 0.4.
            if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L)
                return blendSpiderWall(upright, blend.lastWallTarget, Math.min(1f,
                        strength / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()),
                                0.001f)));
            return upright;
        }
        blend.lastContactTick = tick;
        blend.wallFace = face != null ? face : contact.direction();
        int x = blend.wallFace.m_122429_();
        int z = blend.wallFace.m_122431_();
        // edge is the distance from the entity's centre to the box side facing the wall, plus the
        // contact gap when a contact was found.
        double edge = x > 0 ? box.f_82291_ - entity.m_20185_()
                : x < 0 ? entity.m_20185_() - box.f_82288_
                : z > 0 ? box.f_82293_ - entity.m_20189_()
                : entity.m_20189_() - box.f_82290_;
        double distance = edge + (contact == null ? 0d : contact.gap());
        blend.lastWallTarget = new SpiderWallPose(x * strength, z * strength,
                x * distance * strength, z * distance * strength);
        return blend.lastWallTarget;
    }

    private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
        if (wall == null) return;
        // The order matters: the offset is applied first, then 90 times x degrees about one axis
        // and -90 times z degrees about another.
        stack.m_85837_(wall.offsetX(), 0d, wall.offsetZ());
        stack.m_252781_(Axis.f_252403_.m_252977_(90f * wall.x()));
        stack.m_252781_(Axis.f_252529_.m_252977_(-90f * wall.z()));
    }

    @Override
    public void m_7392_(SpiderSnatcherEntity entity, float yaw, float partial, PoseStack stack,
            MultiBufferSource buffers, int light) {
        // The push and pop keep the wall transform from leaking into the caller's stack, even if
        // rendering throws.
        stack.m_85836_();
        try {
            // Apply the wall-climb transform before the regular render
            applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
            super.m_7392_(entity, yaw, partial, stack, buffers, light);
        } finally {
            stack.m_85849_();
        }
    }
}
