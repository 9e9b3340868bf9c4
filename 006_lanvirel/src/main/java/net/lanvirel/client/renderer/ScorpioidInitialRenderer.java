/*
 * Draws the scorpioid entity through GeckoLib, and also supplies world-space bone frames and model
 * bounds to other renderer code. A draw enters actuallyRender, which may open a GPU mesh capture.
 * While a capture is open, renderCubesOfBone samples each bone's pose into it instead of emitting
 * vertices, and the capture is submitted once the superclass has walked the model. Without a
 * capture, cubes go through a cached shader path or CubeGeometrySupport before falling back to
 * GeckoLib. The three fields are per-draw state; each entry point saves and restores them, so a
 * nested draw leaves the outer draw's values in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ScorpioidInitialEntity;
import net.lanvirel.entity.model.ScorpioidInitialModel;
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

/**
 * Renderer for ScorpioidInitialEntity that also acts as a bone source and a bounds source for
 * GeckoRenderer code.
 */
public class ScorpioidInitialRenderer extends GeoEntityRenderer<ScorpioidInitialEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * In-flight GPU capture for this draw call, or {@code null} if this draw
     * will be CPU-submitted.
     */
    private AnimatedWorldMesh.Capture gpuCapture;

    /** Whether bone cubes go through the cached shader path for Iris entity buffers. */
    private boolean useShaderBoneCache;

    /**
     * The mask of the glow pass currently drawn, or {@code null} when this
     * draw is a full render. While set, {@code renderCube} emits only the
     * cubes visible in the mask.
     */
    private ResourceLocation geckoGlowMask;

    public ScorpioidInitialRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new ScorpioidInitialModel());
        this.f_114477_ = 2;
    }

    /**
     * When m_20145_ is true, GeckoLib's default type is used; otherwise it is RenderType.m_110473_
     * on this renderer's texture, which actuallyRender later compares against to flag the capture.
     */
    @Override
    public RenderType getRenderType(ScorpioidInitialEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110473_(m_5478_(animatable));
    }

    /**
     * The width and height scales are reset to 1 on every call, so the superclass adds no size
     * scaling of its own. The preview scale is applied only on the initial pass, and a value of
     * exactly 1 skips the scale call.
     */
    @Override
    public void preRender(PoseStack poseStack, ScorpioidInitialEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        this.scaleWidth = (float) 1;
        this.scaleHeight = (float) 1;
        float previewScale = entity.geckoPreviewScale();
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    /**
     * Replays this renderer's rotation and animation setup on a fresh PoseStack to compute bone
     * frames without drawing anything. Any other entity type gets an empty map.
     */
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof ScorpioidInitialEntity entity))
            return Map.of();
        ScorpioidInitialEntity animatable = entity;
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(animatable));
        PoseStack normalMatrix = new PoseStack();
        float visualScale = 1.0F;
        if (!Float.isFinite(visualScale))
            return Map.of();
        normalMatrix.m_85841_(visualScale, visualScale, visualScale);

        float netHeadYaw;
        // Sitting needs a vehicle whose shouldRiderSit is true; the head yaw is then measured
        // against the body yaw.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        netHeadYaw = headYaw - bodyRot;

        // On a living mount, the body yaw follows the mount. If the head offset is over 50 in
        // magnitude (squared over 2500), the body turns by a fifth of it: an offset of 60 gives
        // bodyRot = headYaw - 60 + 12, so netHeadYaw is 48.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity ridingEntity) {
            bodyRot = Mth.m_14189_(partialTick, ridingEntity.f_20884_, ridingEntity.f_20883_);
            float extraData = Mth.m_14036_(Mth.m_14177_(headYaw - bodyRot), -85, 85);
            bodyRot = headYaw - extraData;
            if (extraData * extraData > 2500.0F) {
                bodyRot += extraData * 0.2F;
            }

            netHeadYaw = headYaw - bodyRot;
        }

        // A sleeping entity with a known direction is shifted against that direction's x and z
        // components by m_20236_(STANDING) minus 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction dir = entity.m_21259_();
            if (dir != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                normalMatrix.m_252880_(-dir.m_122429_() * offset, 0.0F, -dir.m_122431_() * offset);
            }
        }

        // The tick argument is the entity's age plus the partial tick, giving a fractional time
        // for the rotations.
        this.applyRotations(animatable, normalMatrix, entity.f_19797_ + partialTick, bodyRot, partialTick);
        // Animations are evaluated here only if no IK pose was evaluated for the entity; otherwise
        // the bones are read as they already stand.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwingAmount = 0.0F;
            float limbSwing = 0.0F;
            // Limb swing stays 0 when sitting or when m_6084_ is false. It is tripled when m_6162_
            // is true, and the amount is capped at 1.
            if (!shouldSit && entity.m_6084_()) {
                limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) {
                    limbSwing *= 3.0F;
                }

                limbSwingAmount = Math.min(1.0F, limbSwingAmount);
            }

            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 implausibleHorizontalVelocity = entity.m_20184_();
            // Speed is the mean of the absolute x and z velocity: (0.1, y, -0.06) gives 0.08. The
            // motion flag needs this speed at or above the threshold and a nonzero swing amount.
            float horizontalMovementSpeed = (float) (Math.abs(implausibleHorizontalVelocity.f_82479_) + Math.abs(implausibleHorizontalVelocity.f_82481_)) / 2.0F;
            float minimumSpeed = this.getMotionAnimThreshold(entity);
            boolean implausible = horizontalMovementSpeed >= minimumSpeed && limbSwingAmount != 0.0F;
            AnimationState<ScorpioidInitialEntity> animationState = new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, implausible);
            long instanceId = this.getInstanceId(entity);
            animationState.setData(DataTickets.TICK, entity.getTick(entity));
            animationState.setData(DataTickets.ENTITY, entity);
            // Head yaw and pitch are passed to the model data negated.
            animationState.setData(
                    DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch)
            );
            // Extra state data is set before handleAnimations, so it is already on the state when
            // the animations run.
            this.getGeoModel().addAdditionalStateData(animatable, instanceId, animationState::setData);
            this.getGeoModel().handleAnimations(animatable, instanceId, animationState);
        }

        // The 0.01 lift is applied after rotation and animation, so the model frame and every bone
        // frame include it.
        normalMatrix.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> bones = new LinkedHashMap<>();
        // The world position is interpolated between the previous and current tick; bone positions
        // are offsets added to it.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
        );
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(normalMatrix, origin);
        if (modelFrame.finite())
            bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // A null set means no filter in the walk. Bones missing from selectedBones are skipped
        // with their whole subtree, and only bones named in requestedBones get a frame.
        Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
        Set<?> selectedBones = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requestedBones, bone -> bone.getName(), bone -> bone.getChildBones()
        );
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The map is capped at 1024 entries, counted together with the model frame.
            if (bones.size() >= 1024)
                break;
            geckoRendererWalk(normalMatrix, root, origin, bones, 0, requestedBones, selectedBones);
        }
        // Map.copyOf gives an unmodifiable map, and its iteration order is unspecified, so the
        // LinkedHashMap insertion order does not carry through.
        return Map.copyOf(bones);
    }

    /**
     * Recursion stops at depth 128 or at 1024 entries. Push and pop sit in try/finally, so the
     * shared stack stays balanced even if a bone throws.
     */
    private static void geckoRendererWalk(
            PoseStack stack,
            GeoBone bone,
            Vec3 origin,
            Map<String, GeckoRendererBoneFrame> out,
            int depth,
            Set<String> requestedBones,
            Set<?> selectedBones
    ) {
        if (out.size() >= 1024
                || depth > 128)
            return;
        if (selectedBones != null && !selectedBones.contains(bone))
            return;
        stack.m_85836_();
        try {
            // The order is translate to bone, move to pivot, rotate, scale. The frame is read at
            // the pivot, before moving away from it.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requestedBones == null || requestedBones.contains(bone.getName())) {
            Matrix4f m = stack.m_85850_().m_252922_();
            // The position is the transformed origin point. Each axis is a transformed unit vector
            // minus that position, so axes carry rotation and scale: a bone scaled by 2 yields an
            // x axis of length 2.
            Vector3f p = m.transformPosition(new Vector3f()), x = m.transformPosition(new Vector3f(1, 0, 0)),
                    y = m.transformPosition(new Vector3f(0, 1, 0)), z = m.transformPosition(new Vector3f(0, 0, 1));
            GeckoRendererBoneFrame f = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
                    new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                    new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
            if (f.finite())
                out.put(bone.getName(), f);
            }
            // Moving back off the pivot before recursing means the children start from this bone's
            // transform rather than its pivot.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (out.size() >= 1024)
                    break;
                geckoRendererWalk(stack, child, origin, out, depth + 1, requestedBones, selectedBones);
            }
        } finally {
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, ScorpioidInitialEntity animatable, BakedGeoModel model,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The outer capture and shader flag are saved so a nested call gets fresh state, and the
        // finally block puts them back.
        AnimatedWorldMesh.Capture outerCapture = this.gpuCapture;
        this.gpuCapture = null;
        boolean outerShaderCache = this.useShaderBoneCache;
        // The shader bone cache is used only on an initial pass with a render type, outside a glow
        // pass, and when Iris entity buffers are in use.
        this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        var ghostGround = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
        try {
            // A capture opens under the same conditions and only when AnimatedWorldMesh is
            // available. If select returns null, the draw stays on the CPU path. The flag records
            // whether the render type is the m_110473_ type for this texture.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null
                    && this.geckoGlowMask == null) {
                ResourceLocation tex = this.m_5478_(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
                        model, animatable, renderType, tex, bufferSource, alpha);
                if (mesh != null) {
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(tex));
                }
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            // Submission happens after the superclass walk has sampled every bone. It requires
            // bufferSource to be a MultiBufferSource.BufferSource, or the cast throws.
            if (this.gpuCapture != null) {
                this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource,
                        packedLight, packedOverlay, red, green, blue, alpha);
            }
        } finally {
            this.gpuCapture = outerCapture;
            this.useShaderBoneCache = outerShaderCache;
            AnimationGroundSupport.restoreDraw(ghostGround);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        // The order is: capture sampling, then the shader cache, then GeckoLib. If the cache's
        // renderBone returns false, the bone falls through to the superclass.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, poseStack);
            return;
        }
        if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer,
                packedLight, packedOverlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Entities of other types get three zeros; the model's bounds are scaled by 1 on every
        // axis.
        if (!(raw instanceof ScorpioidInitialEntity e)) return new double[3];
        double s = 1.0;
        BakedGeoModel m = getGeoModel().getBakedModel(getGeoModel().getModelResource(e));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(m), s, s,
                s);
    }

    /** See {@link #geckoGlowMask} — scopes the glow pass to one mask. */
    public void geckoGlowPass(ResourceLocation glowMask, Runnable draw) {
        // The previous mask is restored even if the draw throws, so nested glow passes unwind
        // correctly.
        ResourceLocation prev = this.geckoGlowMask;
        try {
            this.geckoGlowMask = glowMask;
            draw.run();
        } finally {
            this.geckoGlowMask = prev;
        }
    }

    /**
     * In a glow pass, cubes not visible in the mask are dropped before any geometry work.
     * CubeGeometrySupport is tried next, and GeckoLib is used only when it returns false.
     */
    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
            return;
        }
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay,
                red, green, blue, alpha)) {
            return;
        }
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
