/*
 * Draws the spider reaper through GeckoLib at a fixed scale of 7.5 and tilts it against walls it
 * climbs, using a per-entity pose that eases once per tick and is interpolated per frame. The same
 * wall pose, scale and rotations are replayed on a fresh PoseStack in geckoRendererBones to report
 * each bone's world position and axes without drawing. geckoRendererDefaultBounds reports bounds
 * at that same scale. During a draw, actuallyRender decides whether bones are captured for a GPU
 * mesh, drawn through a shader bone cache or drawn normally. It saves and restores the shared
 * fields gpuCapture, useShaderBoneCache and geckoGlowMask so nested passes do not leak state.
 * geckoGlowPass sets the glow mask that renderCube filters cubes against.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.SpiderReaperEntity;
import net.lanvirel.entity.layer.SpiderReaperLayer;
import net.lanvirel.entity.model.SpiderReaperModel;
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

public class SpiderReaperRenderer extends GeoEntityRenderer<SpiderReaperEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside a first-pass actuallyRender where AnimatedWorldMesh.select returned a
     * mesh; while set, renderCubesOfBone records bone poses into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only for a first pass with a render type, no glow mask and Iris entity buffers in use;
     * it gates CubeGeometrySupport.renderBone.
     */
    private boolean useShaderBoneCache;
    /**
     * Set only for the duration of geckoGlowPass; while non-null, cubes GlowMaskSupport rejects
     * are skipped and both GPU capture and the shader bone cache are turned off.
     */
    private ResourceLocation geckoGlowMask;

    public SpiderReaperRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SpiderReaperModel());
        this.f_114477_ = 0f;
        addRenderLayer(new SpiderReaperLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderReaperEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        // If m_20145_ is true the parent's render type is kept; otherwise m_110458_ is built from
        // the entity texture.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110458_(m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderReaperEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The scale is reset on every pre-render, and geckoRendererBones and
        // geckoRendererDefaultBounds hardcode the same 7.5, so all three must change together.
        float vanillaScale = 7.5F;
        this.scaleHeight = vanillaScale;
        this.scaleWidth = vanillaScale;
        float previewScale = entity.geckoPreviewScale();
        // Applied only on the first pass so re-render passes do not multiply the preview scale
        // again; a value of exactly 1 skips the call.
        if (!isReRender && previewScale != 1f) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(SpiderReaperEntity entityLivingBaseIn) {
        // Zero gives the parent's death rotation no angle to turn through.
        return 0;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Other entity types get an empty map, so callers must handle a missing model frame.
        if (!(rawEntity instanceof SpiderReaperEntity entity)) return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // The stack is built in this order: wall pose, scale, sleep offset, body rotations, a
        // small lift, then each bone's own transform.
        PoseStack stack = new PoseStack();
        applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
        float visualScale = 7.5F;
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // Riding a living vehicle, body yaw follows the vehicle; once the head offset in clamped
        // exceeds 50 degrees (square above 2500), the body turns a further fifth of it, e.g. head
        // 60 past body gives net head yaw 48.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // Shifts the model against the bed direction's x and z steps, each scaled by m_20236_ of
        // the standing pose minus 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }
        // applyRotations is overridden below, so these frames include the wall yaw blend just as
        // drawn frames do.
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animation runs here only when no IK pose has been evaluated for the entity; otherwise
        // bone state is read as it stands.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            // Limb values stay 0 when sitting or when m_6084_ is false, which also forces moving
            // to false.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) limbSwing *= 3.0F;
                limbAmount = Math.min(1.0F, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Average of the absolute x and z velocity must reach the threshold, e.g. x 0.1 and z
            // 0.02 give 0.06, and limb amount must be non-zero.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
            AnimationState<SpiderReaperEntity> state = new AnimationState<>(
                    entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }
        // The lift comes after animation so every reported frame, the model frame included,
        // carries it.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Bone positions are model-space offsets added to this interpolated world position.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // When selected is non-null the walk skips every bone outside it, and a bone's frame is
        // stored only if requested is null or names it.
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                GeoBone::getName,
                GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Output is capped at 1024 entries in total, counting the model frame.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the
        // insertion order kept by the LinkedHashMap is not preserved.
        return Map.copyOf(result);
    }

    /**
     * Depth-first walk; branches deeper than 128 or beyond the 1024-entry cap are cut off, and a
     * skipped bone also skips all its children.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024) return;
        if (depth > 128) return;
        if (selected != null && !selected.contains(bone)) return;
        // The matching m_85849_ in finally undoes this even if a bone transform throws, so the
        // caller's stack is left as it was.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // Sampled after rotation and scale but before moving away from the pivot, so the
            // frame's position is the bone's pivot point.
            if (requested == null || requested.contains(bone.getName())) {
                // Bone origin and unit axes, transformed into model space
                Matrix4f m = stack.m_85850_().m_252922_();
                // Axes are differences of transformed unit points, so they carry the stack's
                // scale, e.g. unscaled bones at 7.5 give axes of length 7.5.
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                // A non-finite frame is dropped but its children are still walked; a later bone
                // with the same name overwrites an earlier entry.
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            // Children are walked inside this bone's transform, so they inherit it.
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    /**
     * Blends the entity's own visual yaw toward the facing implied by the wall tilt, with weight
     * |x|+|z| capped at 1; e.g. x 0.5, z 0 gives wallYaw -90 degrees at weight 0.5.
     */
    private float ultimateVisualYaw(SpiderReaperEntity entity, float partialTick, float vanillaYaw) {
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        // Calls within one tick do not advance the blend, so sampling here and in m_7392_ in the
        // same frame reads the same state.
        SpiderWallPose wall = sampleSpiderWallPose(entity, partialTick);
        if (wall != null) {
            float tilt = Math.min(1.0F, Math.abs(wall.x()) + Math.abs(wall.z()));
            if (tilt > 0.001F) {
                float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.x(), wall.z()));
                yaw = Mth.m_14189_(tilt, yaw, wallYaw);
            }
        }
        return yaw;
    }

    @Override
    protected void applyRotations(SpiderReaperEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderReaperEntity entity, BakedGeoModel model, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Outer values are saved and restored in finally so a nested or re-entrant render does not
        // leave capture or cache flags behind.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender
                && type != null
                && geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-render passes pass null; the returned state is restored in finally.
        var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // The GPU mesh path is tried only on the first pass with a render type, no glow mask
            // and AnimatedWorldMesh.available().
            if (!reRender && AnimatedWorldMesh.available() && type != null
                    && geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(entity);
                var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            // Submitted after the parent has walked every bone into the capture; buffers must be a
            // MultiBufferSource.BufferSource here or the cast throws.
            if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // While capturing, bones are only sampled, and the return skips both the shader cache and
        // vertex output.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // Falls through to the parent whenever CubeGeometrySupport.renderBone returns false.
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green,
                blue, alpha)) return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entities get three zeros.
        if (!(raw instanceof SpiderReaperEntity entity)) return new double[3];
        double scale = 7.5;
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * The previous mask is restored even if draw throws, so nested glow passes return to the outer
     * mask.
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
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Mask filtering comes first; custom cube geometry is tried next, and the parent draws
        // only if it declines.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }

    /**
     * x and z are tilt fractions along the wall face's x and z steps, the offsets are matching
     * horizontal shifts, and all zeros means upright.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

    /**
     * tick starts at Integer.MIN_VALUE so the first sample always advances; wallFace is the hint
     * for the next contact search, and previous and current are the last two tick poses.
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
     * Weak keys let entries go once an entity is unreachable; entries are also removed when the
     * pose settles upright.
     */
    private final WeakHashMap<SpiderReaperEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    private SpiderWallPose sampleSpiderWallPose(SpiderReaperEntity entity, float partial) {
        SpiderWallBlend blend = spiderWallBlends.get(entity);
        if (blend == null) {
            // No state is created for entities not in wall pose, so idle ones cost one lookup.
            if (!entity.isSpiderWallPoseActive()) return null;
            blend = new SpiderWallBlend();
            spiderWallBlends.put(entity, blend);
        }

        int tick = entity.f_19797_;
        // The target is eased at weight 0.20 once per entity tick, not once per frame.
        if (blend.tick != tick) {
            SpiderWallPose target = spiderWallTarget(entity, blend);
            // Removal checks only the tilt fields, not the offsets.
            if (target.x() == 0F && target.z() == 0F
                    && blend.current.x() == 0F && blend.current.z() == 0F) {
                spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            blend.current = blendSpiderWall(blend.previous, target, 0.20F);
            // Snap to the target once the eased pose is close enough
            if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002F
                    && Math.abs(blend.current.offsetX() - target.offsetX())
                    + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002D) {
                blend.current = target;
            }
            blend.tick = tick;
        }

        // Between ticks the visible pose blends the last two tick values by the frame's partial
        // tick.
        return blendSpiderWall(blend.previous, blend.current, Mth.m_14036_(partial, 0F, 1F));
    }

    /**
     * Every field shares one weight; tilts use the float m_14179_, offsets the double m_14139_.
     */
    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float weight) {
        return new SpiderWallPose(
                Mth.m_14179_(weight, from.x(), to.x()),
                Mth.m_14179_(weight, from.z(), to.z()),
                Mth.m_14139_(weight, from.offsetX(), to.offsetX()),
                Mth.m_14139_(weight, from.offsetZ(), to.offsetZ()));
    }

    /**
     * Computes the tick's target pose; it also updates the tick, face and last-target bookkeeping
     * on blend.
     */
    private SpiderWallPose spiderWallTarget(SpiderReaperEntity entity, SpiderWallBlend blend) {
        SpiderWallPose upright = new SpiderWallPose(0F, 0F, 0D, 0D);
        long tick = entity.f_19797_;
        if (entity.isSpiderWallPoseActive()) {
            blend.lastActiveTick = tick;
        } else if (!entity.m_6084_() || entity.m_20159_() || tick < blend.lastActiveTick
                || blend.lastActiveTick < tick - 3) {
            return upright;
        }

        AABB box = entity.m_20191_();
        Level level = entity.m_9236_();
        // tilt is -down over half the box value from m_82376_, bounded by m_14008_ to 0 to 1, e.g.
        // clearance 1.0 and down -0.4 give 0.4; down at or above about zero, or a tiny clearance,
        // means upright.
        double clearance = box.m_82376_() * 0.5D;
        double down = Shapes.m_193135_(Direction.Axis.Y, box, level.m_186434_(
                entity, box.m_82363_(0D, -clearance, 0D)), -clearance);
        if (clearance <= 1.0E-6 || down >= -1.0E-6) return upright;

        float tilt = (float) Mth.m_14008_(-down / clearance, 0D, 1D);
        Direction face = entity.syncedSpiderWallFace();
        // A contact search runs only when no synced face exists, with the previous face as a hint.
        SpiderReaperEntity.SpiderWallContact contact = face == null ? entity.findSpiderWallContact(blend.wallFace) : null;
        if (face == null && contact == null) {
            // Briefly keep the last wall pose after losing contact
            if (blend.lastWallTarget != null && tick >= blend.lastContactTick && tick - blend.lastContactTick <= 3L) {
                return blendSpiderWall(upright, blend.lastWallTarget,
                        Math.min(1F, tilt / Math.max(Math.abs(blend.lastWallTarget.x())
                            + Math.abs(blend.lastWallTarget.z()), 0.001F)));
            }
            return upright;
        }
        blend.lastContactTick = tick;
        // A synced face takes precedence over the searched contact's direction.
        blend.wallFace = face == null ? contact.direction() : face;

        int x = blend.wallFace.m_122429_();
        int z = blend.wallFace.m_122431_();
        // edge is the distance from the entity's x or z position to the box side facing the wall.
        double edge = x > 0 ? box.f_82291_ - entity.m_20185_()
                : x < 0 ? entity.m_20185_() - box.f_82288_
                : z > 0 ? box.f_82293_ - entity.m_20189_() : entity.m_20189_() - box.f_82290_;
        // The contact gap is added only when the face came from a contact search.
        double distance = edge + (contact == null ? 0D : contact.gap());
        // Example: face x step 1, edge 0.7, gap 0.1, tilt 0.5 give x 0.5 and offsetX 0.4.
        blend.lastWallTarget = new SpiderWallPose(x * tilt, z * tilt,
                x * distance * tilt, z * distance * tilt);
        return blend.lastWallTarget;
    }

    private static void applySpiderWallPose(PoseStack stack, SpiderWallPose wall) {
        if (wall == null) return;
        // The shift comes before the rotations, which then turn about the shifted origin; a tilt
        // of 1 gives a quarter turn.
        stack.m_85837_(wall.offsetX(), 0D, wall.offsetZ());
        stack.m_252781_(Axis.f_252403_.m_252977_(90F * wall.x()));
        stack.m_252781_(Axis.f_252529_.m_252977_(-90F * wall.z()));
    }

    @Override
    public void m_7392_(SpiderReaperEntity entity, float yaw, float partial, PoseStack stack,
            MultiBufferSource buffers, int light) {
        // The wall pose is applied between this pair so it does not carry into later draws on the
        // shared stack.
        stack.m_85836_();
        try {
            applySpiderWallPose(stack, sampleSpiderWallPose(entity, partial));
            super.m_7392_(entity, yaw, partial, stack, buffers, light);
        } finally {
            stack.m_85849_();
        }
    }
}
