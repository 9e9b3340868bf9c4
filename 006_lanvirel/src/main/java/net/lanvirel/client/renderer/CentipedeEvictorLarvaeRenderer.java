/*
 * Draws the larvae entity through GeckoLib at a fixed scale of 2 and also exports per-bone
 * world-space frames and default model bounds through the two source interfaces. A per-entity wall
 * blend is kept in a weak map and advanced once per entity tick. It shifts and tilts the pose
 * stack both in m_7392_ and in geckoRendererBones, so drawn and exported bones get the same wall
 * pose. While drawing, cubes go to an animated GPU mesh capture, a shader bone cache, per-cube
 * geometry or GeckoLib itself, chosen by instance fields that actuallyRender sets and restores
 * around each call. geckoGlowPass sets a glow mask for the length of one draw.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.CentipedeEvictorLarvaeEntity;
import net.lanvirel.entity.model.CentipedeEvictorLarvaeModel;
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

public class CentipedeEvictorLarvaeRenderer extends GeoEntityRenderer<CentipedeEvictorLarvaeEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Capture for the current actuallyRender call. While non-null, renderCubesOfBone only samples
     * bones into it and emits no vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Recomputed by each actuallyRender call. When true, renderCubesOfBone first offers each bone
     * to CubeGeometrySupport.renderBone.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only inside geckoGlowPass. While set, it turns off the mesh and shader-cache paths
     * and makes renderCube skip cubes the mask does not show.
     */
    private ResourceLocation geckoGlowMask;

    public CentipedeEvictorLarvaeRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new CentipedeEvictorLarvaeModel());
        this.f_114477_ = 0f;
    }

    /**
     * GeckoLib's own choice is used only when m_20145_ is true. Every other case builds
     * RenderType.m_110458_ from m_5478_, so the texture argument is ignored there.
     */
    @Override
    public RenderType getRenderType(
            CentipedeEvictorLarvaeEntity animatable,
            ResourceLocation texture,
            MultiBufferSource bufferSource,
            float partialTick
    ) {
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.m_110458_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(
            PoseStack poseStack,
            CentipedeEvictorLarvaeEntity entity,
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
        // The same factor of 2 is written again in geckoRendererBones and
        // geckoRendererDefaultBounds, so exported frames and bounds only match the drawn model
        // while all three agree.
        float scale = 2f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // Applied before super.preRender, so it multiplies with any scaling done there. Re-render
        // passes and a preview scale of exactly 1 leave the stack untouched.
        if (!isReRender && previewScale != 1f) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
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
                alpha
        );
    }

    /**
     * Rebuilds the draw transform chain without drawing: wall pose, scale, body rotation, then
     * animation unless an IK pose was already evaluated, then a bone walk into a name-to-frame
     * map. Any other entity type gets an empty map.
     */
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof CentipedeEvictorLarvaeEntity entity)) return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
        float visualScale = 2f;
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        // shouldSit needs m_20159_ to be true and a non-null m_20202_ whose shouldRiderSit returns
        // true.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // On a living vehicle the body yaw follows the vehicle, and the head offset is clamped to
        // [-85, 85]. For example, head 100 with clamped offset 85 gives body 15. Since 85² = 7225
        // is over 2500, the body then becomes 15 + 17 = 32, leaving a net head yaw of 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f) bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
                stack.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
            }
        }
        // Goes through the applyRotations override below, so exported frames get the same
        // ultimateVisualYaw adjustment as the drawn model.
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // When an IK pose has already been evaluated, animation is not run again here and the
        // bones keep the pose already on them.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0f;
            float limbAmount = 0f;
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) limbSwing *= 3f;
                limbAmount = Math.min(1f, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Compares the mean of |x| and |z| velocity with the threshold. For example, velocity
            // (0.04, 0, -0.02) gives 0.03. A zero limb amount, as when sitting or when m_6084_ is
            // false, always counts as not moving.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0f;
            AnimationState<CentipedeEvictorLarvaeEntity> state =
                    new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            // Yaw and pitch are negated before being stored in EntityModelData.
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // Extra state data is added before handleAnimations so that the animation pass can
            // read it.
            this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }
        // Applied after the animation pass and before any frame is read, so the model frame and
        // every bone frame include this 0.01 step.
        stack.m_252880_(0f, 0.01f, 0f);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Interpolated between the previous-tick and current coordinates by partialTick.
        // Stack-space positions are added to it to give world positions.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Limits the walk to the hierarchy selectedHierarchy returns. A null set passed to the
        // walk means no limit.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Caps the result at 1024 entries across all roots.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Depth-first walk in GeckoLib's order: translate, pivot, rotate, scale. The frame is read at
     * the pivot, and the pivot is undone before the children, so each child starts from its
     * parent's transform. The push in this call is popped in finally, keeping the shared stack
     * balanced even on an early return or an exception.
     */
    private static void geckoRendererWalk(
            PoseStack stack,
            GeoBone bone,
            Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result,
            int depth,
            Set<String> requested,
            Set<?> selected
    ) {
        // Stops at 1024 entries or a depth beyond 128. A bone outside selected is skipped together
        // with all of its children.
        if (result.size() >= 1024
                || depth > 128
                || (selected != null && !selected.contains(bone))) return;
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // A null requested set records every visited bone. Otherwise only named bones are
            // recorded, but every bone is still walked through.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // Each axis is the image of a unit vector minus the image of the origin, so it
                // carries rotation and scale but no translation. Under a pure scale of 2 the x
                // axis comes out as (2, 0, 0).
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
                Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
                Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                // Checked again before each child because earlier siblings may have filled the
                // map.
                if (result.size() >= 1024) return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    /**
     * Returns vanillaYaw unchanged while geckoAwcActive is true. Otherwise it moves the entity's
     * sampled yaw toward a wall-facing yaw, weighted by tilt. For example, wall x = 1, z = 0 gives
     * tilt 1 and wallYaw -90 as the m_14189_ target. Calling sampleSpiderWallPose again here does
     * not advance the blend twice, because it only steps when the tick changes.
     */
    private float ultimateVisualYaw(CentipedeEvictorLarvaeEntity entity, float partialTick, float vanillaYaw) {
        if (entity.geckoAwcActive()) return vanillaYaw;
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

    /**
     * Every rotation, for drawing and for bone export, passes its body yaw through
     * ultimateVisualYaw.
     */
    @Override
    protected void applyRotations(
            CentipedeEvictorLarvaeEntity entity,
            PoseStack stack,
            float age,
            float bodyYaw,
            float partialTick
    ) {
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
    }

    /**
     * The capture, cache flag and ground state are saved first and restored in finally, so a
     * nested or failing render does not leave one call's mode active for the next. The mesh path
     * is tried only on a first pass with a render type, no glow mask, and AnimatedWorldMesh
     * available.
     */
    @Override
    public void actuallyRender(
            PoseStack stack,
            CentipedeEvictorLarvaeEntity entity,
            BakedGeoModel model,
            RenderType type,
            MultiBufferSource buffers,
            VertexConsumer vertices,
            boolean reRender,
            float partial,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        AnimatedWorldMesh.Capture previous = gpuCapture;
        // Cleared before selection so this call's cubes never sample into an outer call's capture.
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                // The second argument records whether the type equals RenderType.m_110473_ for
                // this texture.
                if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }
            super.actuallyRender(
                    stack, entity, model, type, buffers, vertices, reRender, partial, light,
                    overlay, red, green, blue, alpha);
            // Submitted after super has walked every bone into the capture. The cast requires
            // buffers to be a BufferSource whenever a mesh was selected.
            if (gpuCapture != null) gpuCapture.submit(
                    type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    /**
     * A capture takes precedence and only samples the bone. Without one, the shader cache is
     * tried, and GeckoLib draws the bone when the cache is off or renderBone returns false.
     */
    @Override
    public void renderCubesOfBone(
            PoseStack stack,
            GeoBone bone,
            VertexConsumer vertices,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        if (gpuCapture != null) gpuCapture.sample(bone, stack);
        else if (!(useShaderBoneCache && CubeGeometrySupport.renderBone(
                bone, stack, vertices, light, overlay, red, green, blue, alpha))) {
            super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
        }
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Model bounds are scaled by 2 on each axis to match the drawn scale. Other entities get
        // {0, 0, 0}.
        if (raw instanceof CentipedeEvictorLarvaeEntity) {
            double scale = 2d;
            BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(
                    (CentipedeEvictorLarvaeEntity) raw));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
        }
        return new double[3];
    }

    /**
     * The mask applies only while draw runs and is restored even if draw throws, so nested passes
     * unwind to the outer mask.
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
            PoseStack stack,
            GeoCube cube,
            VertexConsumer vertices,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // With a mask set, cubes that GlowMaskSupport reports as not visible are dropped. Others
        // try custom geometry first and fall back to GeckoLib when render returns false.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
        if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
            super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
        }
    }

    /**
     * x and z are the wall face's x and z steps times a tilt in [0, 1]. The offsets are the
     * matching horizontal shift toward the wall.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

    /**
     * Per-entity blend state. tick starts at Integer.MIN_VALUE so the first sample always steps.
     * lastWallTarget and lastContactTick are set together, so the no-contact fallback only runs
     * after a real contact.
     */
    private static final class SpiderWallBlend {
        int tick = Integer.MIN_VALUE;
        Direction wallFace;
        long lastActiveTick = Long.MIN_VALUE;
        long lastContactTick = Long.MIN_VALUE;
        SpiderWallPose lastWallTarget;
        SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0d, 0d);
        /**
         * Starts as the same upright pose as previous, so the first step blends up from upright.
         */
        SpiderWallPose current = this.previous;
    }

    /**
     * Weak keys let an entry go once its entity object is no longer referenced elsewhere.
     */
    private final WeakHashMap<CentipedeEvictorLarvaeEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    /**
     * State is created only while the wall pose is active. Each new f_19797_ moves current 20%
     * toward the target, so x toward 1 goes 0.2, 0.36, 0.488. The result is interpolated between
     * previous and current by the clamped partial tick.
     */
    private SpiderWallPose sampleSpiderWallPose(CentipedeEvictorLarvaeEntity entity, float partial) {
        SpiderWallBlend blend = this.spiderWallBlends.get(entity);
        if (blend == null) {
            if (!entity.isSpiderWallPoseActive()) return null;
            blend = new SpiderWallBlend();
            this.spiderWallBlends.put(entity, blend);
        }
        int tick = entity.f_19797_;
        if (blend.tick != tick) {
            SpiderWallPose target = spiderWallTarget(entity, blend);
            // Only x and z are checked, not the offsets. An upright target with an upright current
            // drops the state and returns null, so entities off walls cost one map lookup.
            if (target.x() == 0f && target.z() == 0f && blend.current.x() == 0f && blend.current.z() == 0f) {
                this.spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            blend.current = blendSpiderWall(blend.previous, target, 0.2f);
            // Snaps to the target once both the tilt and offset differences are under 0.002,
            // ending the endless approach.
            if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
                    && Math.abs(blend.current.offsetX() - target.offsetX())
                    + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002d) {
                blend.current = target;
            }
            blend.tick = tick;
        }
        return blendSpiderWall(
                blend.previous, blend.current, Mth.m_14036_(partial, 0f, 1f));
    }

    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
        return new SpiderWallPose(
                Mth.m_14179_(weight, from.x(), to.x()),
                Mth.m_14179_(weight, from.z(), to.z()),
                Mth.m_14139_(weight, from.offsetX(), to.offsetX()),
                Mth.m_14139_(weight, from.offsetZ(), to.offsetZ())
        );
    }

    /**
     * Once the active flag drops, the wall target is kept for up to 3 ticks. It is kept only while
     * m_6084_ is true, m_20159_ is false and the tick has not gone back. The tilt comes from a
     * downward probe of half of m_82376_. For example, clearance 0.25 and down -0.1 give tilt 0.4.
     * A down of -1e-6 or more gives upright.
     */
    private SpiderWallPose spiderWallTarget(CentipedeEvictorLarvaeEntity entity, SpiderWallBlend blend) {
        SpiderWallPose upright = new SpiderWallPose(0f, 0f, 0d, 0d);
        long tick = entity.f_19797_;
        if (entity.isSpiderWallPoseActive()) blend.lastActiveTick = tick;
        else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick
                || blend.lastActiveTick < tick - 3L) {
            return upright;
        }
        AABB box = entity.m_20191_();
        Level level = entity.m_9236_();
        double clearance = box.m_82376_() * 0.5d;
        double down = Shapes.m_193135_(Direction.Axis.Y, box,
                level.m_186434_(entity, box.m_82363_(0d, -clearance, 0d)), -clearance);
        if (clearance <= 1.0E-6d || down >= -1.0E-6d) return upright;
        float tilt = (float) Mth.m_14008_(-down / clearance, 0d, 1d);
        // A synced face is used as is. Only without one is findSpiderWallContact searched, seeded
        // with the last face.
        Direction face = entity.syncedSpiderWallFace();
        CentipedeEvictorLarvaeEntity.SpiderWallContact contact = face == null
                ? entity.findSpiderWallContact(blend.wallFace)
                : null;
        // With neither a face nor a contact, the last target is reused for up to 3 ticks after the
        // last contact, rescaled to the current tilt. For example, last x 0.8 with tilt 0.4 gives
        // weight 0.5.
        if (face == null && contact == null) {
            return blend.lastWallTarget != null && tick >= blend.lastContactTick
                    && tick - blend.lastContactTick <= 3L
                    ? blendSpiderWall(upright, blend.lastWallTarget,
                    Math.min(1f, tilt / Math.max(Math.abs(
                            blend.lastWallTarget.x()) + Math.abs(blend.lastWallTarget.z()), 0.001f)))
                    : upright;
        }
        blend.lastContactTick = tick;
        blend.wallFace = face == null ? contact.direction() : face;
        int x = blend.wallFace.m_122429_();
        int z = blend.wallFace.m_122431_();
        // Distance from the entity's m_20185_ or m_20189_ coordinate to the box side that faces
        // the wall, chosen by the sign of the face step.
        double edge = x > 0 ? box.f_82291_ - entity.m_20185_()
                : x < 0 ? entity.m_20185_() - box.f_82288_
                : z > 0 ? box.f_82293_ - entity.m_20189_()
                : entity.m_20189_() - box.f_82290_;
        double distance = edge + (contact == null ? 0d : contact.gap());
        // Face steps are -1, 0 or 1. For example, step x 1, tilt 0.5, edge 0.3 and gap 0.1 give
        // (0.5, 0, 0.2, 0).
        blend.lastWallTarget = new SpiderWallPose(
                x * tilt, z * tilt, x * distance * tilt, z * distance * tilt);
        return blend.lastWallTarget;
    }

    /**
     * Translates by the offsets, then turns 90 times x about Axis.f_252403_ and -90 times z about
     * Axis.f_252529_. A null pose leaves the stack unchanged.
     */
    private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
        if (wall == null) return;
        stack.m_85837_(wall.offsetX(), 0d, wall.offsetZ());
        stack.m_252781_(Axis.f_252403_.m_252977_(90f * wall.x()));
        stack.m_252781_(Axis.f_252529_.m_252977_(-90f * wall.z()));
    }

    @Override
    public void m_7392_(
            CentipedeEvictorLarvaeEntity entity,
            float yaw,
            float partial,
            PoseStack stack,
            MultiBufferSource buffers,
            int light
    ) {
        // The push and pop keep the wall transform from leaking into anything drawn after this
        // entity with the same stack.
        stack.m_85836_();
        try {
            applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
            super.m_7392_(entity, yaw, partial, stack, buffers, light);
        } finally {
            stack.m_85849_();
        }
    }

}
