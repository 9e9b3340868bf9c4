/*
 * Draws the entity as a GeckoLib model at a fixed scale of 1.7, and also reports world-space bone
 * frames and default bounds through the bone and bounds source interfaces. A per-entity wall blend
 * is kept in a weak map and sampled by both the outer render override and the bone query, so the
 * tilt and shift onto a wall agree in both paths. actuallyRender sets two fields that route bone
 * cubes into a GPU mesh capture or a shader bone cache; renderCubesOfBone reads those fields, and
 * actuallyRender restores them in finally. geckoGlowPass sets a mask field that renderCube uses to
 * skip cubes.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.entity.LongLegsEntity;
import net.lanvirel.entity.model.LongLegsModel;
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

public class LongLegsRenderer extends GeoEntityRenderer<LongLegsEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only while actuallyRender is running and a mesh was selected; while set, bones are
     * sampled into the capture instead of emitting vertices, and the capture is submitted after
     * the parent render returns.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Recomputed on every actuallyRender call; it lets renderCubesOfBone try
     * CubeGeometrySupport.renderBone before the parent's cube drawing.
     */
    private boolean useShaderBoneCache;
    // When non-null, the renderer is drawing the entity's emissive glow mask; cubes not
    // textured with it are skipped.
    private ResourceLocation geckoGlowMask;

    public LongLegsRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new LongLegsModel());
        this.f_114477_ = 0.1F;
    }

    @Override
    public RenderType getRenderType(LongLegsEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource,
            float partialTick) {
        // When m_20145_ holds, the parent's render type is kept; otherwise the type is built from
        // the texture m_5478_ returns for the entity.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110458_(m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, LongLegsEntity entity, BakedGeoModel bakedModel,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        // The 1.7 here must stay equal to the literals in geckoRendererBones and
        // geckoRendererDefaultBounds, or the exported bones and bounds will no longer match the
        // drawn model.
        this.scaleHeight = this.scaleWidth = 1.7F;
        float previewScale = entity.geckoPreviewScale();
        // The preview scale is applied only on the first pass, so re-render passes do not compound
        // it, and an exact 1.0 skips the call.
        if (!isReRender && previewScale != 1.0F)
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, bakedModel, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    /**
     * Builds the render's transform chain on a fresh stack: wall pose, the 1.7 scale, the bed
     * offset, then applyRotations, which also blends toward the wall yaw. Unless an IK pose was
     * already evaluated, it runs the animation controllers with the same inputs a render would
     * use. It then walks the bones and records frames. Entities of another type give an empty map.
     * The result is an immutable copy, so callers cannot change it.
     */
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof LongLegsEntity entity))
            return Map.of();
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
        float scale = 1.7F;
        if (!Float.isFinite(scale))
            return Map.of();
        stack.m_85841_(scale, scale, scale);
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            // Worked example: head yaw 100 and vehicle body yaw 0 give a wrapped difference of
            // 100, clamped to 85. Body yaw becomes 15; since 85² = 7225 > 2500 it gains 17 and
            // ends at 32, leaving a net head yaw of 68.
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - (bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_))), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // For a sleeping entity with a bed direction, the stack shifts against that direction's X
        // and Z steps by m_20236_(STANDING) minus 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }
        // The age argument is the tick count plus partialTick, so bone queries between ticks get a
        // fractional age.
        this.applyRotations(entity, stack, (float) entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // When an IK pose has already been evaluated, the animation is not run again, and the walk
        // reads whatever values the bones hold.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            // Limb values stay zero while sitting or when m_6084_ is false. The swing is tripled
            // when m_6162_ holds, and the amount is capped at 1.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) limbSwing *= 3.0F;
                if (limbAmount > 1.0F) limbAmount = 1.0F;
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Moving needs the mean of |vx| and |vz| to reach the motion threshold and a non-zero
            // limb amount; velocity (0.1, 0.05) gives a mean of 0.075.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity)
                    && limbAmount != 0.0F;
            AnimationState<LongLegsEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }
        // This lift comes after rotations and animation, so every exported frame, the model frame
        // included, is raised 0.01 along the stack's current Y axis.
        stack.m_252880_(0, 0.01F, 0);
        Map<String, GeckoRendererBoneFrame> bones = new LinkedHashMap<>();
        // Frames are stored as this interpolated entity position plus the stack-space offset,
        // which places them in world coordinates.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // A frame with non-finite values is dropped rather than stored, here and in the walk.
        if (modelFrame.finite()) bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested,
                GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : model.topLevelBones()) {
            // The map is capped at 1024 entries; the walk checks the same limit before each child.
            if (bones.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, bones, 0, requested, selected);
        }
        return Map.copyOf(bones);
    }

    /**
     * Walks depth first, applying the GeckoLib bone transforms in render order. A bone's position
     * is the matrix applied to the zero vector. Its axes are the images of the unit vectors minus
     * that position, so they carry the bone's rotation and scale. The pivot is undone before the
     * children are visited, so they inherit the bone's transform without the pivot offset.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> bones, int depth, Set<String> requestedBones, Set<?> selectedHierarchy) {
        // A bone outside a non-null selected hierarchy is skipped together with its whole subtree;
        // depth beyond 128 also stops the walk.
        if (bones.size() >= 1024
                || depth > 128
                || selectedHierarchy != null && !selectedHierarchy.contains(bone)) return;
        // This call is matched by m_85849_ in the finally block, so the caller's stack state comes
        // back on the early return below or on an exception.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // A null request set records every visited bone; otherwise only named bones are
            // recorded, but their ancestors are still walked so the transforms accumulate.
            if (requestedBones == null || requestedBones.contains(bone.getName())) {
                Matrix4f matrix = stack.m_85850_().m_252922_();
                Vector3f p = matrix.transformPosition(new Vector3f());
                Vector3f x = matrix.transformPosition(new Vector3f(1, 0, 0));
                Vector3f y = matrix.transformPosition(new Vector3f(0, 1, 0));
                Vector3f z = matrix.transformPosition(new Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) bones.put(bone.getName(), frame);
            }
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (bones.size() >= 1024) return;
                geckoRendererWalk(stack, child, origin, bones, depth + 1, requestedBones, selectedHierarchy);
            }
        } finally {
            stack.m_85849_();
        }
    }

    /**
     * Starts from the entity's own visual yaw and, on a wall, blends it toward the yaw facing
     * along the wall normal. Example: x = 0.5, z = 0 gives tilt 0.5 and wallYaw atan2(-0.5, 0) =
     * -90, so the yaw moves halfway toward -90.
     */
    private float ultimateVisualYaw(LongLegsEntity entity, float partialTick, float vanillaBodyYaw) {
        float bodyYaw = entity.ultimateSampleVisualYaw(partialTick, vanillaBodyYaw);
        SpiderWallPose wallPose = sampleSpiderWallPose(entity, partialTick);
        if (wallPose != null) {
            float tilt = Math.min(1.0F, Math.abs(wallPose.x()) + Math.abs(wallPose.z()));
            if (tilt > 0.001F) {
                // Turn the body toward the wall in proportion to the tilt.
                float wallYaw = (float) Math.toDegrees(Math.atan2(-wallPose.x(), wallPose.z()));
                bodyYaw = Mth.m_14189_(tilt, bodyYaw, wallYaw);
            }
        }
        return bodyYaw;
    }

    @Override
    protected void applyRotations(LongLegsEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
            float partialTick) {
        // Both the real render and geckoRendererBones pass through here, so their body yaw
        // matches.
        super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, LongLegsEntity animatable, BakedGeoModel model, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        // The previous values are saved and restored in finally, so a nested call such as a
        // re-render cannot leave its capture or cache flag behind.
        AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        // The shader bone cache is only used while Iris entity buffers are active.
        this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-renders pass null; whatever enterDraw returns is handed back to restoreDraw on every
        // exit path.
        Entity ground = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
        try {
            // A GPU mesh is tried only on the first pass, outside a glow pass, with a non-null
            // render type and when the mesh path reports it is available. If select returns null,
            // the normal cube path draws.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
                if (mesh != null) this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, red, green, blue, alpha);
            // The cast requires bufferSource to be a MultiBufferSource.BufferSource whenever a
            // capture exists.
            if (this.gpuCapture != null) {
                this.gpuCapture.submit(renderType, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) bufferSource,
                        packedLight, packedOverlay, red, green, blue, alpha);
            }
        } finally {
            this.gpuCapture = previousCapture;
            this.useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        // The order matters: an active capture only samples the bone's pose and draws nothing, the
        // shader cache draws when renderBone returns true, and otherwise the parent draws the
        // cubes through renderCube.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, poseStack);
        } else if (this.useShaderBoneCache
                && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
        } else {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        // Other entity types get a zero-length-free array of three zeros.
        if (!(rawEntity instanceof LongLegsEntity entity)) return new double[3];
        double scale = 1.7;
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // The model's bounds are scaled uniformly by the same 1.7 used in preRender.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    // Run the draw with the glow-mask texture set so renderCube only draws its cubes.
    public void geckoGlowPass(net.minecraft.resources.ResourceLocation mask, Runnable draw) {
        // The previous mask is restored in finally, so nested glow passes unwind correctly even if
        // draw throws.
        net.minecraft.resources.ResourceLocation previous = this.geckoGlowMask;
        try {
            this.geckoGlowMask = mask;
            draw.run();
        } finally {
            this.geckoGlowMask = previous;
        }
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube,
                this.geckoGlowMask)) return;
        // A true result means the cube was already drawn; false falls back to the parent.
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
        } else {
            super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    /**
     * x and z are tilt factors signed by the wall normal, each in -1..1; the offsets are the
     * sideways shift in the bounding box's units.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

    /**
     * Per-entity blend state: tick is the entity tick already stepped, and previous and current
     * are the poses of two consecutive ticks, interpolated by partialTick.
     */
    private static final class SpiderWallBlend {
        int tick = Integer.MIN_VALUE;
        Direction wallFace;
        // Logical-tick wall-support memory.
        long lastActiveTick = Long.MIN_VALUE;
        long lastContactTick = Long.MIN_VALUE;
        SpiderWallPose lastWallTarget;
        SpiderWallPose previous = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
        SpiderWallPose current = previous;
    }

    // Weak keys so entities that are gone are not retained.
    private final WeakHashMap<LongLegsEntity, SpiderWallBlend> spiderWallBlends = new WeakHashMap<>();

    /**
     * State is created only while the wall pose is active. It steps at most once per entity tick,
     * so the render and the bone query share one step. Each step moves current 20% toward the
     * target; x going 0 to 1 runs 0.2, 0.36, 0.488. Within 0.002 it snaps to the target. When both
     * target and current are flat, the state is removed and null is returned.
     */
    private SpiderWallPose sampleSpiderWallPose(LongLegsEntity entity, float partialTick) {
        SpiderWallBlend state = this.spiderWallBlends.get(entity);
        if (state == null) {
            if (!entity.isSpiderWallPoseActive()) return null;
            state = new SpiderWallBlend();
            this.spiderWallBlends.put(entity, state);
        }
        int tick = entity.f_19797_;
        // The comparison is inequality, so a tick that goes backwards also triggers a step.
        if (state.tick != tick) {
            SpiderWallPose target = spiderWallTarget(entity, state);
            if (target.x() == 0.0F && target.z() == 0.0F && state.current.x() == 0.0F && state.current.z() == 0.0F) {
                this.spiderWallBlends.remove(entity);
                return null;
            }
            state.previous = state.current;
            state.current = blendSpiderWall(state.previous, target, 0.2F);
            if (Math.abs(state.current.x() - target.x()) + Math.abs(state.current.z() - target.z()) < 0.002F
                    && Math.abs(state.current.offsetX() - target.offsetX()) + Math.abs(state.current.offsetZ() - target.offsetZ()) < 0.002) {
                state.current = target;
            }
            state.tick = tick;
        }
        return blendSpiderWall(state.previous, state.current, Mth.m_14036_(partialTick, 0.0F, 1.0F));
    }

    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float amount) {
        return new SpiderWallPose(Mth.m_14179_(amount, from.x(), to.x()), Mth.m_14179_(amount, from.z(), to.z()),
                Mth.m_14139_(amount, from.offsetX(), to.offsetX()), Mth.m_14139_(amount, from.offsetZ(), to.offsetZ()));
    }

    /**
     * Outside the active state, the pose is kept only within 3 ticks of the last active tick and
     * while m_6084_ holds and m_20159_ does not. Tilt is the share of half the box height that the
     * box could fall: height 1 gives extent 0.5, and a floor 0.1 below gives gravity -0.1 and tilt
     * 0.2. A box resting on the floor gives zero.
     */
    private SpiderWallPose spiderWallTarget(LongLegsEntity entity, SpiderWallBlend state) {
        SpiderWallPose zero = new SpiderWallPose(0.0F, 0.0F, 0.0, 0.0);
        long gameTick = entity.f_19797_;
        if (entity.isSpiderWallPoseActive()) {
            // Keep the wall pose for up to 3 ticks after it stops being active.
            state.lastActiveTick = gameTick;
        } else if (!entity.m_6084_() || entity.m_20159_() || gameTick < state.lastActiveTick
                || state.lastActiveTick < gameTick - 3L) {
            return zero;
        }
        AABB box = entity.m_20191_();
        Level level = entity.m_9236_();
        double extent = box.m_82376_() * 0.5D;
        // How far the box could drop within half its height; free space below means it hangs on a wall.
        double gravity = Shapes.m_193135_(Direction.Axis.Y, box, level.m_186434_(entity, box.m_82363_(0.0D, -extent, 0.0D)), -extent);
        if (extent <= 1.0E-6D || gravity >= -1.0E-6D) return zero;
        float tilt = (float) Mth.m_14008_(-gravity / extent, 0.0D, 1.0D);
        Direction syncedWall = entity.syncedSpiderWallFace();
        // The contact search runs only without a synced face and is seeded with the face
        // remembered from earlier ticks.
        var contact = syncedWall == null ? entity.findSpiderWallContact(state.wallFace) : null;
        if (syncedWall == null && contact == null) {
            // Hold the last wall target for up to 3 ticks after losing contact.
            if (state.lastWallTarget == null || gameTick < state.lastContactTick || gameTick - state.lastContactTick > 3L) return zero;
            // The held target is rescaled to the current tilt: a last x of 0.8 and a tilt of 0.4
            // give an amount of 0.5, so x becomes 0.4.
            return blendSpiderWall(zero, state.lastWallTarget,
                    Math.min(1.0F, tilt / Math.max(Math.abs(state.lastWallTarget.x()) + Math.abs(state.lastWallTarget.z()), 0.001F)));
        }
        state.lastContactTick = gameTick;
        state.wallFace = syncedWall != null ? syncedWall : contact.direction();
        int normalX = state.wallFace.m_122429_();
        int normalZ = state.wallFace.m_122431_();
        // This is the distance from the entity's position to the box face on the wall side; for a
        // +X normal it is maxX minus X, half the width for a centred box.
        double surface = normalX > 0 ? box.f_82291_ - entity.m_20185_()
                : normalX < 0 ? entity.m_20185_() - box.f_82288_
                : normalZ > 0 ? box.f_82293_ - entity.m_20189_() : entity.m_20189_() - box.f_82290_;
        double lateral = surface + (contact == null ? 0.0 : contact.gap());
        // Both tilt and offset scale with tilt, so at tilt 0.5 the shift is half the surface
        // distance plus the gap.
        state.lastWallTarget = new SpiderWallPose(normalX * tilt, normalZ * tilt,
                normalX * lateral * tilt, normalZ * lateral * tilt);
        return state.lastWallTarget;
    }

    private static void applySpiderWallPose(PoseStack poseStack, SpiderWallPose wallPose) {
        if (wallPose == null) return;
        // Shift toward the wall plane, then tilt the body onto it.
        poseStack.m_85837_(wallPose.offsetX(), 0.0D, wallPose.offsetZ());
        // Each factor maps to degrees: x = 1 gives a quarter turn about the first axis, and z
        // turns about the second with the opposite sign.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F * wallPose.x()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F * wallPose.z()));
    }

    /**
     * This samples the same per-entity state as geckoRendererBones, so within one tick the drawn
     * model and the exported bones share the wall pose.
     */
    @Override
    public void m_7392_(LongLegsEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        // Apply the wall transform around the whole parent render so everything it draws follows the model.
        poseStack.m_85836_();
        try {
            applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            poseStack.m_85849_();
        }
    }
}
