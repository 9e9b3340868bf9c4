/*
 * Renders SpiderBroodEntity through GeckoLib at a fixed 2.1 scale and tilts it toward a wall it is
 * climbing. The tilt is a per-entity SpiderWallPose that is advanced once per entity tick, kept in
 * a weak map and interpolated by partial tick. It is applied both when drawing (m_7392_) and when
 * geckoRendererBones rebuilds bone world frames without drawing, so both give the same pose. One
 * renderer serves every entity, so per-draw fields (gpuCapture, useShaderBoneCache, geckoGlowMask)
 * are set by actuallyRender or geckoGlowPass and restored in finally blocks. renderRecursively and
 * renderCubesOfBone read those fields to decide how each bone is emitted.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.lanvirel.entity.SpiderBroodEntity;
import net.lanvirel.entity.layer.SpiderBroodLayer;
import net.lanvirel.entity.model.SpiderBroodModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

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

public class SpiderBroodRenderer extends GeoEntityRenderer<SpiderBroodEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    public SpiderBroodRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SpiderBroodModel());
        this.f_114477_ = 0f;
        // SpiderBroodLayer gets this renderer, so its draws run through the overrides below.
        this.addRenderLayer(new SpiderBroodLayer(this));
    }

    /**
     * Non-null only inside actuallyRender when a mesh was selected. While set, renderCubesOfBone
     * records each bone into it and emits no vertices.
     */
    @Nullable
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only for a first-pass draw that has a render type and no glow mask, while Iris entity
     * buffers are in use.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only while geckoGlowPass runs draw. Any non-null value turns on glow-only filtering
     * of bones and cubes.
     */
    @Nullable private ResourceLocation geckoGlowMask;

    @Override
    public RenderType getRenderType(
            SpiderBroodEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ is true, the render type is left to GeckoLib. Otherwise the texture is
        // taken from m_5478_, not from the texture argument.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110458_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(
            PoseStack poseStack,
            SpiderBroodEntity entity,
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
            float alpha) {
        // Set again on every frame before super.preRender, so the base renderer always scales by
        // 2.1 on both axes.
        float scale = 2.10f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // Only the first pass applies the preview scale, so layer re-renders that pass isReRender
        // on the same stack do not apply it a second time. A scale of exactly 1 is skipped.
        if (!isReRender && previewScale != 1f)
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(
                poseStack,
                entity,
                model,
                bufferSource,
                buffer,
                isReRender,
                partialTick,
                packedLight,
                packedOverlay,
                red,
                green,
                blue,
                alpha);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof SpiderBroodEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
        float visualScale = 2.10f;
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null
                && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // The body follows the vehicle's yaw, but the head may differ from it by no more than 85
        // degrees. Beyond 50 degrees (2500 is 50 squared), the body turns a further fifth of the
        // offset. Example: head 100 and vehicle 20 give clamped 80, then body 20 + 16 = 36 and
        // netHeadYaw 64.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f)
                bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == Pose.SLEEPING) {
            net.minecraft.core.Direction bed = entity.m_21259_();
            if (bed != null) {
                // When sleeping with a bed direction, the model shifts against that direction's x
                // and z steps by m_20236_(STANDING) minus 0.1.
                float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
                stack.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
            }
        }
        // Age is tick plus partial. The override below swaps bodyYaw for the wall-aware yaw, so
        // these frames match the drawn model.
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0f;
            float limbAmount = 0f;
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                // When m_6162_ is true, limbSwing is tripled. limbAmount is capped at 1 either
                // way.
                if (entity.m_6162_())
                    limbSwing *= 3f;
                limbAmount = Math.min(1f, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // The mean of |vx| and |vz| is compared with the threshold. For example, vx 0.03 and
            // vz -0.01 give 0.02. A zero limbAmount, as when sitting or when m_6084_ is false,
            // never counts as moving.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= this.getMotionAnimThreshold(entity)
                    && limbAmount != 0f;
            AnimationState<SpiderBroodEntity> state = new AnimationState<SpiderBroodEntity>(
                    entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // Extra state data is added before handleAnimations, so the controllers see it on this
            // evaluation.
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }
        // The 0.01 lift is applied after the animation step and before any frame is read, so it
        // appears in the model frame and in every bone frame.
        stack.m_252880_(0f, 0.01f, 0f);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The interpolated entity position is added to each transformed point, so frame positions
        // are in world coordinates while the stack stays entity-relative.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // requested limits which bone names are recorded. selected limits which bones the walk
        // enters, so branches that cannot reach a requested bone are never transformed.
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Depth-first walk that reproduces each bone's transform on the shared stack. It records
     * requested bones and returns early once 1024 entries exist, at depth over 128, or at bones
     * outside selected.
     */
    private static void geckoRendererWalk(
            PoseStack stack,
            GeoBone bone,
            Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result,
            int depth,
            @Nullable Set<String> requested,
            @Nullable Set<?> selected) {
        if (result.size() >= 1024
                || depth > 128 || selected != null && !selected.contains(bone))
            return;
        // m_85849_ in the finally block runs even if a bone transform throws, so each call here is
        // matched and the caller's stack comes back unchanged.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // The axes are the images of the unit vectors minus the transformed origin, so
                // they keep bone scale and are not normalised. Example: scale 2 with no rotation
                // gives an x axis of (2,0,0).
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
                Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
                Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Moving back off the pivot before visiting children means each child starts from its
            // parent's full transform, as in the recursive render.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    /**
     * With geckoAwcActive the vanilla yaw passes through. Otherwise the entity's sampled yaw is
     * pulled toward the wall by tilt through m_14189_, the helper used for partial-tick yaw.
     * Example: wall x 1, z 0 gives wallYaw atan2(-1,0), which is -90 degrees, and at tilt 1 the
     * result is fully -90. Calling sampleSpiderWallPose again within the same tick does not
     * advance the blend twice.
     */
    private float ultimateVisualYaw(SpiderBroodEntity entity, float partialTick, float vanillaYaw) {
        if (entity.geckoAwcActive())
            return vanillaYaw;
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
        if (wall != null) {
            float tilt = Math.min(1f, Math.abs(wall.x()) + Math.abs(wall.z()));
            if (tilt > 0.001f) {
                float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
                yaw = Mth.m_14189_(tilt, yaw, wallYaw);
            }
        }
        return yaw;
    }

    @Override
    protected void applyRotations(SpiderBroodEntity entity, PoseStack stack, float age, float bodyYaw,
            float partialTick) {
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
    }

    @Override
    public void actuallyRender(
            PoseStack poseStack,
            SpiderBroodEntity animatable,
            BakedGeoModel model,
            @Nullable RenderType renderType,
            MultiBufferSource bufferSource,
            @Nullable VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha) {
        // The previous field values are saved and restored in finally, so a nested draw (a layer
        // re-render, for example) cannot leave its capture, cache flag or ground state behind for
        // the outer draw.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        // Cleared first, so this draw's bones never go into an outer draw's capture.
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-renders pass null, so only the first pass registers the animatable.
        Entity ground = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
        try {
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
                if (mesh != null) {
                    // The flag records whether the render type equals m_110473_ for the same
                    // texture.
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
                }
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, red, green, blue, alpha);
            if (gpuCapture != null) {
                // Submission happens after super has run, once every bone has been sampled.
                // bufferSource must be a MultiBufferSource.BufferSource here, or the cast throws
                // ClassCastException.
                gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
                        red, green, blue, alpha);
            }
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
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
            float alpha) {
        // The checks run in order: the glow filter, then capture sampling, then the shader bone
        // cache, then the default cube draw. During a glow pass only bones named in geckoGlowBones
        // reach any of these paths.
        if (geckoGlowMask != null && !this.geckoGlowBones.contains(bone.getName()))
            return;
        if (gpuCapture != null) {
            gpuCapture.sample(bone, poseStack);
            return;
        }
        // The shader bone cache path is used only when CubeGeometrySupport.renderBone returns
        // true. False falls through to GeckoLib.
        if (useShaderBoneCache
                && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
            return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (!(raw instanceof SpiderBroodEntity entity))
            return new double[3];
        double scale = 2.1000000000000001d;
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * Sets the mask only while draw runs and puts back the earlier value even if draw throws, so
     * nested passes stay correct.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        ResourceLocation before = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }

    @Override
    public void renderCube(
            PoseStack poseStack,
            GeoCube geoCube,
            VertexConsumer buffer,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha) {
        // CubeGeometrySupport gets the first chance at each cube. GeckoLib draws it only when that
        // call returns false.
        if (CubeGeometrySupport.render(geoCube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
            return;
        super.renderCube(poseStack, geoCube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * x and z are the wall direction's steps times tilt, each in -1..1. offsetX and offsetZ are a
     * translation applied before the two rotations.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

    /**
     * Per-entity blend state. wallFace hints the next contact search. The two tick marks give a
     * 3-tick grace after activity or contact ends. previous and current span one tick for
     * partial-tick interpolation.
     */
    private static final class SpiderWallBlend {
        int tick = Integer.MIN_VALUE;
        @Nullable
        Direction wallFace;
        long lastActiveTick = Long.MIN_VALUE;
        long lastContactTick = Long.MIN_VALUE;
        @Nullable
        SpiderWallPose lastWallTarget;
        SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0d, 0d);
        SpiderWallPose current = previous;
    }

    /**
     * Weak keys let an entry disappear once the entity is no longer strongly referenced. Entries
     * are also removed explicitly once the pose is back to upright.
     */
    private final WeakHashMap<SpiderBroodEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    @Nullable
    private SpiderWallPose sampleSpiderWallPose(SpiderBroodEntity entity, float partial) {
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

    private SpiderWallPose spiderWallTarget(SpiderBroodEntity entity, SpiderWallBlend blend) {
        SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0d, 0d);
        long tick = entity.f_19797_;
        // While inactive, the target stays live for at most 3 ticks after the last active tick,
        // and only when m_6084_ is true and m_20159_ is false. A tick below lastActiveTick also
        // resets to upright.
        if (entity.isSpiderWallPoseActive()) {
            blend.lastActiveTick = tick;
        } else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick
                || blend.lastActiveTick < tick - 3L) {
            return upright;
        }
        net.minecraft.world.phys.AABB box = entity.m_20191_();
        net.minecraft.world.level.Level level = entity.m_9236_();
        // Probes below the box for at most half of box.m_82376_(). A box that cannot move down is
        // treated as standing on ground and stays upright.
        double clearance = box.m_82376_() * 0.5d;
        double down = net.minecraft.world.phys.shapes.Shapes.m_193135_(
                net.minecraft.core.Direction.Axis.Y,
                box,
                level.m_186434_(entity, box.m_82363_(0d, -clearance, 0d)),
                -clearance);
        if (clearance <= 1.0e-6d || down >= -1.0e-6d)
            return upright;
        // Tilt grows with the free space below. With clearance 0.5, down -0.25 gives tilt 0.5, and
        // no floor within reach gives 1.
        float tilt = (float) Mth.m_14008_(-down / clearance, 0d, 1d);
        // A synced face takes priority. Only without one does the entity search for a contact,
        // using the last face as a hint.
        Direction face = entity.syncedSpiderWallFace();
        SpiderBroodEntity.SpiderWallContact contact = face == null
                ? entity.findSpiderWallContact(blend.wallFace)
                : null;
        if (face == null && contact == null) {
            if (blend.lastWallTarget != null && tick >= blend.lastContactTick
                    && tick - blend.lastContactTick <= 3L) {
                // With no current wall but contact within the last 3 ticks, the last target is
                // rescaled to the present tilt. Example: a last target of x 1 and tilt 0.4 give x
                // 0.4.
                return blendSpiderWall(upright, blend.lastWallTarget,
                        Math.min(1f, tilt / Math.max(Math.abs(blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)));
            }
            return upright;
        }
        blend.lastContactTick = tick;
        blend.wallFace = face == null ? contact.direction() : face;
        int x = blend.wallFace.m_122429_();
        int z = blend.wallFace.m_122431_();
        // The distance from the entity centre to the box side facing the wall, plus the searched
        // contact's gap. Example: half-width 0.35, gap 0.05 and tilt 1 on a face with x 1 give
        // offsetX 0.4. A face with zero x and z steps yields an all-zero pose.
        double edge = x > 0 ? box.f_82291_ - entity.m_20185_()
                : x < 0 ? entity.m_20185_() - box.f_82288_
                        : z > 0 ? box.f_82293_ - entity.m_20189_()
                                : entity.m_20189_() - box.f_82290_;
        double distance = edge + (contact == null ? 0d : contact.gap());
        blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt,
                x * distance * tilt, z * distance * tilt);
        return blend.lastWallTarget;
    }

    private static void applySpiderWallPose(PoseStack stack, @Nullable SpiderWallPose wall) {
        if (wall == null)
            return;
        // The offset is applied first and the two rotations follow. Full tilt is 90 degrees about
        // each axis, scaled by wall.x and wall.z.
        stack.m_85837_(wall.offsetX(), 0d, wall.offsetZ());
        stack.m_252781_(Axis.f_252403_.m_252977_(90f * wall.x()));
        stack.m_252781_(Axis.f_252529_.m_252977_(-90f * wall.z()));
    }

    @Override
    public void m_7392_(SpiderBroodEntity entity, float entityYaw, float partial,
            PoseStack stack, MultiBufferSource buffers, int light) {
        // The wall pose wraps the entire base draw and is undone afterwards, with the same
        // transform geckoRendererBones uses.
        stack.m_85836_();
        try {
            applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
            super.m_7392_(entity, entityYaw, partial, stack, buffers, light);
        } finally {
            stack.m_85849_();
        }
    }

    private final java.util.Set<String> geckoGlowBones = java.util.Set.copyOf(java.util.List.of("eyes"));
    /**
     * Memoises per bone instance whether a glow bone lies in its subtree. The whole cache is
     * cleared when it reaches 4096 entries, which keeps its size bounded.
     */
    private final IdentityHashMap<GeoBone, Boolean> geckoGlowBranches = new IdentityHashMap<>();

    /**
     * True if this bone or any descendant is named in geckoGlowBones. The search stops at the
     * first child branch that returns true.
     */
    private boolean geckoGlowBranch(GeoBone bone) {
        Boolean cached = this.geckoGlowBranches.get(bone);
        if (cached != null)
            return cached;
        boolean visible = this.geckoGlowBones.contains(bone.getName());
        if (!visible) {
            for (GeoBone child : bone.getChildBones()) {
                if (geckoGlowBranch(child)) {
                    visible = true;
                    break;
                }
            }
        }
        if (this.geckoGlowBranches.size() >= 4096) {
            this.geckoGlowBranches.clear();
        }
        this.geckoGlowBranches.put(bone, visible);
        return visible;
    }

    @Override
    public void renderRecursively(
            PoseStack poseStack,
            SpiderBroodEntity animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            @Nullable VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha) {
        // During a glow pass, only subtrees without a glow bone are skipped. Ancestors of a glow
        // bone still recurse so their transforms apply, while renderCubesOfBone suppresses their
        // cubes.
        if (geckoGlowMask != null && !geckoGlowBranch(bone)) {
            return;
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
