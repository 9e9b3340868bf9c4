package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.CentipedeEvictorEntity;
import net.lanvirel.entity.model.CentipedeEvictorModel;
import net.lanvirel.procedures.CentipedeEvictorEntityVisualScaleProcedure;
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

public class CentipedeEvictorRenderer extends GeoEntityRenderer<CentipedeEvictorEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Set only while actuallyRender is drawing a frame for which a GPU mesh was chosen. While it
     * is set, renderCubesOfBone sends bones here instead of writing vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;

    public CentipedeEvictorRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new CentipedeEvictorModel());
        this.shadowRadius = 2f;
    }

    @Override
    public RenderType getRenderType(CentipedeEvictorEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        // Invisible entities use the default render type. Otherwise cutout with no culling is
        // used.
        if (animatable.isInvisible())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, CentipedeEvictorEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        Level world = entity.level();
        float visualScale = (float) CentipedeEvictorEntityVisualScaleProcedure.execute(entity);
        // Set before super.preRender, which applies these scales.
        this.scaleHeight = visualScale;
        this.scaleWidth = visualScale;
        float previewScale = entity.geckoPreviewScale();
        // Preview scale is applied on the first pass only, and skipped when it is 1.
        if (!isReRender && previewScale != 1f)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(CentipedeEvictorEntity entityLivingBaseIn) {
        // Zero disables the death tip-over rotation.
        return 0f;
    }

    /**
     * Rebuilds the render transform without drawing: wall pose, scale, rotations and animations.
     * Returns world-space frames per bone. Any other entity type, or a non-finite scale, gives an
     * empty map.
     */
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity source, float partialTick) {
        if (!(source instanceof CentipedeEvictorEntity entity))
            return Map.of();
        BakedGeoModel bakedModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        // Applied first, in the same order render() uses, so the frames line up with the drawn
        // model.
        applySpiderWallPose(stack, sampleSpiderWallPose(entity, partialTick));
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        Level world = entity.level();
        float scale = (float) CentipedeEvictorEntityVisualScaleProcedure.execute(entity);
        if (!Float.isFinite(scale))
            return Map.of();
        stack.scale(scale, scale, scale);
        boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null && entity.getVehicle().shouldRiderSit());
        float netBodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float netHeadYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float bodyRendYaw = netBodyYaw;
        float headRendYaw = netHeadYaw;
        // Head yaw is stored relative to the body.
        netHeadYaw = headRendYaw - bodyRendYaw;
        // When riding, the body follows the vehicle and the head is kept within ±85° of it. Past
        // 50° (50² = 2500) the body turns 20% of the difference toward the head. For a 70°
        // difference the body ends at head−56°, leaving a net head yaw of 56°.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity ridable) {
            bodyRendYaw = Mth.rotLerp(partialTick, ridable.yBodyRotO, ridable.yBodyRot);
            netHeadYaw = headRendYaw - bodyRendYaw;
            float clampedDiff = Mth.clamp(Mth.wrapDegrees(netHeadYaw), -85, 85);
            bodyRendYaw = headRendYaw - clampedDiff;
            if (clampedDiff * clampedDiff > 2500)
                bodyRendYaw += clampedDiff * 0.2f;
            netHeadYaw = headRendYaw - bodyRendYaw;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bedDirection = entity.getBedOrientation();
            if (bedDirection != null) {
                float eyePos = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bedDirection.getStepX() * eyePos, 0.0F, -bedDirection.getStepZ() * eyePos);
            }
        }
        float ageInTicks = entity.tickCount + partialTick;
        applyRotations(entity, stack, ageInTicks, bodyRendYaw, partialTick);
        float limbSwing = 0.0F;
        float limbSwingAmount = 0.0F;
        if (!shouldSit && entity.isAlive()) {
            limbSwingAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            // Babies swing their limbs three times as fast.
            if (entity.isBaby())
                limbSwing *= 3;
            if (limbSwingAmount > 1)
                limbSwingAmount = 1;
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 motion = entity.getDeltaMovement();
        // Counts as moving when the mean horizontal speed reaches the threshold, e.g. |0.1|+|0.05|
        // over 2 gives 0.075.
        boolean limbSwingUpdated = (float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2 >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0.0f;
        AnimationState<CentipedeEvictorEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, limbSwingUpdated);
        long instanceId = this.getInstanceId(entity);
        animationState.setData(DataTickets.TICK, entity.getTick(entity));
        animationState.setData(DataTickets.ENTITY, entity);
        // Yaw and pitch are passed negated.
        animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
        this.getGeoModel().handleAnimations(entity, instanceId, animationState);
        stack.translate(0.0F, 0.01F, 0.0F);
        Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
        // The pose stack is relative to the entity. Frames are offset by its partial-tick
        // position.
        Vec3 entityOrigin = new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame root = GeckoRendererSources.modelFrame(stack, entityOrigin);
        // Non-finite frames are always dropped, the root included.
        if (root.finite())
            frames.put(GeckoRendererSources.MODEL_FRAME, root);
        java.util.Set<String> requested = GeckoRendererSources.requestedBones(source);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(bakedModel.topLevelBones(), requested, GeoBone::getName,
                GeoBone::getChildBones);
        // At most 1024 frames are collected in total. The walk also stops below depth 128.
        for (GeoBone rootBone : bakedModel.topLevelBones())
            if (frames.size() < 1024)
                geckoRendererWalk(stack, rootBone, entityOrigin, frames, 0, requested, selected);
        return Map.copyOf(frames);
    }

    /**
     * Bones outside the selected set are not visited (null means all). Only requested bones get a
     * frame (null means all), but unrequested ancestors still apply their transforms. Axis vectors
     * are tip minus origin, so they carry the bone's scale.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> frames, int depth, java.util.Set<String> requested, Set<?> selected) {
        if (frames.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
            return;
        // Pushed outside the try and popped in finally, so the early return at the cap leaves the
        // stack balanced.
        stack.pushPose();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f pose = stack.last().pose();
                Vector3f position = pose.transformPosition(new Vector3f());
                Vector3f xTip = pose.transformPosition(new Vector3f(1f, 0f, 0f));
                Vector3f yTip = pose.transformPosition(new Vector3f(0f, 1f, 0f));
                Vector3f zTip = pose.transformPosition(new Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.add(position.x, position.y, position.z),
                        new Vec3(xTip.x - position.x, xTip.y - position.y, xTip.z - position.z),
                        new Vec3(yTip.x - position.x, yTip.y - position.y, yTip.z - position.z),
                        new Vec3(zTip.x - position.x, zTip.y - position.y, zTip.z - position.z));
                if (frame.finite())
                    frames.put(bone.getName(), frame);
            }
            // The pivot is undone before the children, which inherit this bone's transform.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
              if (frames.size() >= 1024)
                return;

                geckoRendererWalk(stack, child, origin, frames, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    private float ultimateVisualYaw(CentipedeEvictorEntity entity, float partialTick, float vanillaBodyYaw) {
        return entity.ultimateSampleVisualYaw(partialTick, vanillaBodyYaw);
    }

    @Override
    protected void applyRotations(CentipedeEvictorEntity entity, PoseStack poseStack,
            float ageInTicks, float vanillaBodyYaw, float partialTick) {
        // Both the drawn model and geckoRendererBones pass through here, so both use the sampled
        // visual yaw.
        float bodyYaw = this.ultimateVisualYaw(entity, partialTick, vanillaBodyYaw);
        super.applyRotations(entity, poseStack, ageInTicks, bodyYaw, partialTick);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, CentipedeEvictorEntity animatable, BakedGeoModel model,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green,
            float blue, float alpha) {
        // Clear any outer capture so a nested or re-render call cannot sample into it. The finally
        // block restores it even if rendering throws.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        try {
            // Only the first pass is captured. Re-renders always take the normal vertex path.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                ResourceLocation gpuTexture = getTextureLocation(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType,
                        gpuTexture, bufferSource, alpha);
                if (mesh != null) {
                    // The capture is marked translucent only when the render type is exactly
                    // entityTranslucent for this texture.
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType
                            == RenderType.entityTranslucent(gpuTexture));
                }
            }

            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            // Submitted after super has walked every bone, so the capture holds all sampled bone
            // poses by now.
            if (gpuCapture != null)
                gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight,
                        packedOverlay, red, green, blue, alpha);
        } finally {
            gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        // While capturing, each bone's pose is recorded and no cubes are written to the buffer.
        if (gpuCapture != null) { gpuCapture.sample(bone, poseStack); return; }
        // During a glow pass this whole-bone shortcut is skipped, so renderCube can apply the mask
        // to each cube.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity source) {
        // Other entity types get zero bounds of length 3.
        if (!(source instanceof CentipedeEvictorEntity entity))
            return new double[3];
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        Level world = entity.level();
        double authoredScale = CentipedeEvictorEntityVisualScaleProcedure.execute(entity);
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), authoredScale, authoredScale, authoredScale);
    }
    private net.minecraft.resources.ResourceLocation geckoGlowMask;
    /**
     * The mask holds only while the pass runs. The previous mask comes back even on an exception,
     * so passes can nest.
     */
    public void geckoGlowPass(net.minecraft.resources.ResourceLocation mask, Runnable pass) {
        net.minecraft.resources.ResourceLocation previous = geckoGlowMask;
        try { geckoGlowMask = mask; pass.run(); }
        finally { geckoGlowMask = previous; }
    }
    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        // During a glow pass, cubes the mask hides are not drawn.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        // When the helper reports the cube as drawn, the default cube rendering is skipped.
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) return;
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * x and z are tilt fractions along the wall face's step, 1 being a full 90° tilt. The offsets
     * are in blocks.
     */
    private record SpiderWallPose(float x, float z, double offsetX, double offsetZ) {}

    /**
     * Per-entity smoothing state. A tick of MIN_VALUE forces the first sample to compute a target.
     */
    private static final class SpiderWallBlend {
        int tick = Integer.MIN_VALUE;
        Direction wallFace;
        long lastActiveTick = Long.MIN_VALUE;
        SpiderWallPose previous = new SpiderWallPose(0f, 0f, 0d, 0d);
        SpiderWallPose current = previous;
    }

    /**
     * Weak keys, so entities no longer referenced elsewhere do not keep their entry alive.
     */
    private final java.util.WeakHashMap<CentipedeEvictorEntity, SpiderWallBlend> spiderWallBlends = new java.util.WeakHashMap<>();

    private SpiderWallPose sampleSpiderWallPose(CentipedeEvictorEntity entity, float partialTick) {
        SpiderWallBlend blend = spiderWallBlends.get(entity);
        // Inactive entities with no blend in progress get no entry and no pose.
        if (blend == null) {
            if (!entity.isSpiderWallPoseActive()) return null;
            blend = new SpiderWallBlend();
            spiderWallBlends.put(entity, blend);
        }
        int tick = entity.tickCount;
        // The target is recomputed once per tick. Between ticks, partialTick interpolates from
        // previous to current.
        if (blend.tick != tick) {
            SpiderWallPose target = spiderWallTarget(entity, blend);
            // The entry is dropped once both the target and current tilt are zero. Offsets are not
            // checked.
            boolean returnedToIdentity = target.x() == 0f && target.z() == 0f
                    && blend.current.x() == 0f && blend.current.z() == 0f;
            if (returnedToIdentity) {
                spiderWallBlends.remove(entity);
                return null;
            }
            blend.previous = blend.current;
            // Moves 20% of the way toward the target each tick: 0→1 goes 0.2, 0.36, 0.488…
            blend.current = blendSpiderWall(blend.previous, target, 0.2f);
            // Snap to the target once both the tilt and the offset have settled
            if (Math.abs(blend.current.x() - target.x()) + Math.abs(blend.current.z() - target.z()) < 0.002f
                    && Math.abs(blend.current.offsetX() - target.offsetX())
                    + Math.abs(blend.current.offsetZ() - target.offsetZ()) < 0.002d)
                blend.current = target;
            blend.tick = tick;
        }
        // Clamped so out-of-range partial ticks cannot overshoot.
        return blendSpiderWall(blend.previous, blend.current, Mth.clamp(partialTick, 0f, 1f));
    }

    private static SpiderWallPose blendSpiderWall(SpiderWallPose from, SpiderWallPose to, float value) {
        return new SpiderWallPose(Mth.lerp(value, from.x(), to.x()), Mth.lerp(value, from.z(), to.z()),
                Mth.lerp(value, from.offsetX(), to.offsetX()), Mth.lerp(value, from.offsetZ(), to.offsetZ()));
    }

    /**
     * After the active flag clears, the last target is kept for 3 more ticks. A tick count below
     * the last active tick counts as a reset and gives identity.
     */
    private SpiderWallPose spiderWallTarget(CentipedeEvictorEntity entity, SpiderWallBlend blend) {
        SpiderWallPose identity = new SpiderWallPose(0f, 0f, 0d, 0d);
        long tick = entity.tickCount;
        if (entity.isSpiderWallPoseActive()) {
            blend.lastActiveTick = tick;
        } else if (!entity.isAlive() || entity.isPassenger() || tick < blend.lastActiveTick
                || blend.lastActiveTick < tick - 3L) {
            return identity;
        }
        net.minecraft.world.phys.AABB box = entity.getBoundingBox();
        net.minecraft.world.level.Level level = entity.level();
        // Probes down half the box height. Collision is the allowed (negative) drop, so ground
        // right below means no tilt.
        double reference = box.getYsize() * 0.5d;
        double collision = net.minecraft.world.phys.shapes.Shapes.collide(Direction.Axis.Y, box,
                level.getBlockCollisions(entity, box.expandTowards(0d, -reference, 0d)), -reference);
        if (reference <= 1.0E-6 || collision >= -1.0E-6) return identity;
        // Tilt is the free fraction of that probe. With height 2, a floor 0.4 below gives
        // collision −0.4 and tilt 0.4. Nothing within 1 block gives full tilt.
        float tilt = (float) net.minecraft.util.Mth.clamp(-collision / reference, 0d, 1d);
        // A synced face wins. Otherwise a local contact is searched, hinted by the last face used.
        Direction wallFace = entity.syncedSpiderWallFace();
        CentipedeEvictorEntity.SpiderWallContact contact = wallFace == null
                ? entity.findSpiderWallContact(blend.wallFace) : null;
        if (wallFace == null && contact == null) return identity;
        blend.wallFace = wallFace == null ? contact.direction() : wallFace;
        int x = blend.wallFace.getStepX(), z = blend.wallFace.getStepZ();
        // Distance from the entity's centre to the box side facing the wall, plus the contact gap
        // when found locally.
        double horizontalAxis = x > 0 ? box.maxX - entity.getX()
                : x < 0 ? entity.getX() - box.minX : z > 0 ? box.maxZ - entity.getZ() : entity.getZ() - box.minZ;
        double horizontal = horizontalAxis + (contact == null ? 0d : contact.gap());
        // Offset and tilt both scale with tilt, so they ease in together.
        return new SpiderWallPose(x * tilt, z * tilt, x * horizontal * tilt, z * horizontal * tilt);
    }

    // Shifts the model against the wall and tilts it onto the wall face
    private static void applySpiderWallPose(PoseStack stack, SpiderWallPose pose) {
        if (pose == null) return;
        stack.translate(pose.offsetX(), 0d, pose.offsetZ());
        // x tilts about Z and z about X in the opposite sense. Full tilt is 90°.
        stack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(90f * pose.x()));
        stack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90f * pose.z()));
    }

    @Override
    public void render(CentipedeEvictorEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        // Pushed and popped so the wall pose never leaks into later renders.
        poseStack.pushPose();
        try {
            applySpiderWallPose(poseStack, sampleSpiderWallPose(entity, partialTick));
            super.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
        } finally {
            poseStack.popPose();
        }
    }

}
