/*
 * Draws the arachnoid trisector through GeckoLib at a fixed scale of 7, and also gives other code
 * a world-space frame for each bone and a set of default bounds. geckoRendererBones rebuilds the
 * draw-time pose on a fresh PoseStack. It works out the yaw, applies riding and sleeping offsets,
 * calls applyRotations and, when needed, runs the animations, then walks the bone tree and records
 * the position and axes of each requested bone. During a draw, the fields gpuCapture,
 * useShaderBoneCache and geckoGlowMask decide whether renderCubesOfBone and renderCube feed a
 * captured mesh, use a bone cache or CubeGeometrySupport, or fall back to GeckoLib. Each of these
 * fields is restored in a finally block, so it returns to its prior value once the call that set
 * it ends.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.lanvirel.entity.layer.ArachnoidTrisectorLayer;
import net.lanvirel.entity.model.ArachnoidTrisectorModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class ArachnoidTrisectorRenderer extends GeoEntityRenderer<ArachnoidTrisectorEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Non-null only inside actuallyRender when AnimatedWorldMesh.select returned a mesh; while
     * set, renderCubesOfBone hands each bone to it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Recomputed on each actuallyRender call; true only for a first pass that has a render type
     * and no glow mask, and where usesIrisEntityBuffers reports true.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only while geckoGlowPass runs; it turns off mesh capture and the bone cache, and
     * makes renderCube skip cubes that GlowMaskSupport reports as not visible.
     */
    private ResourceLocation geckoGlowMask;

    public ArachnoidTrisectorRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new ArachnoidTrisectorModel());
        this.f_114477_ = 8f;
        this.addRenderLayer(new ArachnoidTrisectorLayer(this));
    }

    @Override
    public RenderType getRenderType(ArachnoidTrisectorEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ returns true the default GeckoLib render type is kept; otherwise m_110458_
        // is built from m_5478_'s texture rather than the texture passed in.
        if(animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.m_110458_(m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, ArachnoidTrisectorEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Both scales are reset to 7 on every call, the same factor used by geckoRendererBones and
        // geckoRendererDefaultBounds, so bone frames and bounds line up with the drawn model.
        this.scaleHeight = 7f;
        this.scaleWidth = 7f;
        float previewScale = entity.geckoPreviewScale();
        // The preview factor is applied only when isReRender is false, so a pass flagged as a
        // re-render does not multiply by it a second time; for example, 0.5 applied twice would
        // give 0.25.
        if (!isReRender && previewScale != 1f) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(ArachnoidTrisectorEntity entityLivingBaseIn) {
        // Returning zero means the death rotation adds no tilt to the body.
        return 0.0F;
    }

    @Override
    public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(
            net.minecraft.world.entity.Entity rawEntity,
            float partialTick
    ) {
        // Any other entity type yields an empty map.
        if (!(rawEntity instanceof ArachnoidTrisectorEntity entity)) {
            return java.util.Map.of();
        }

        BakedGeoModel sourceModel = this.getGeoModel()
            .getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack geckoPose = new PoseStack();
        // Fixed at 7 to match preRender; the entity's preview scale is not folded into the bone
        // frames.
        float previewScale = 7f;
        if (!Float.isFinite(previewScale)) {
            return java.util.Map.of();
        }
        geckoPose.m_85841_(previewScale, previewScale, previewScale);

        float netHeadYaw;
        float partialBodyYaw;
        float partialHeadYaw;

        // Sitting needs a vehicle whose shouldRiderSit returns true; it keeps limb swing at zero
        // and is passed into the model data.
        boolean shouldSit = entity.m_20159_()
                && entity.m_20202_() != null
                && entity.m_20202_().shouldRiderSit();
        partialBodyYaw = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        partialHeadYaw = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        // Both yaws come from m_14189_ applied to partialTick and the entity's paired yaw fields;
        // netHeadYaw is head minus body.
        netHeadYaw = partialHeadYaw - partialBodyYaw;
        // With a living vehicle, body yaw is taken from the vehicle instead. The head-body gap
        // passes through m_14177_ and m_14036_ with bounds -85 and 85, and body yaw is rebuilt
        // from head yaw minus that gap. If the gap comes out as 60, then 3600 exceeds 2500, so
        // body yaw moves 12 further toward the head and netHeadYaw drops from 60 to 48.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            partialBodyYaw = net.minecraft.util.Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float wrappedYawDelta = net.minecraft.util.Mth.m_14036_(
                net.minecraft.util.Mth.m_14177_(partialHeadYaw - partialBodyYaw),
                -85.0f,
                85.0f
            );
            partialBodyYaw = partialHeadYaw - wrappedYawDelta;
            if (wrappedYawDelta * wrappedYawDelta > 2_500.0f) {
                partialBodyYaw += wrappedYawDelta * 0.2f;
            }
            netHeadYaw = partialHeadYaw - partialBodyYaw;
        }
        // When sleeping with a direction from m_21259_, the pose is shifted against that
        // direction's x and z components by the standing eye height minus 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            net.minecraft.core.Direction bed = entity.m_21259_();
            if (bed != null) {
                float eye = entity.m_20236_(Pose.STANDING) - 0.1f;
                geckoPose.m_252880_(-bed.m_122429_() * eye, 0.0f, -bed.m_122431_() * eye);
            }
        }
        // This calls the override below, so the yaw given here is replaced by the entity's
        // ultimateSampleVisualYaw before the base rotation runs.
        this.applyRotations(entity, geckoPose, entity.f_19797_ + partialTick, partialBodyYaw, partialTick);

        // The animations run here only when hasEvaluatedIkPose is false for the entity; otherwise
        // the bones keep whatever state they already hold when the walk reads them.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwingAmount = 0.0f;
            float limbSwing = 0.0f;
            // Limb swing stays zero while sitting or when m_6084_ is false. When m_6162_ is true,
            // the swing is tripled, and the swing amount is capped at 1.
            if (!shouldSit && entity.m_6084_()) {
                limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) {
                    limbSwing *= 3.0f;
                }
                if (limbSwingAmount > 1.0f) {
                    limbSwingAmount = 1.0f;
                }
            }
            float partialHeadPitch = net.minecraft.util.Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
            // The average of the absolute x and z velocities must reach getMotionAnimThreshold,
            // and the swing amount must be nonzero. For example, velocities of 0.02 and -0.04
            // average 0.03.
            boolean moving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f
                    >= this.getMotionAnimThreshold(entity)
                    && limbSwingAmount != 0.0f;
            software.bernie.geckolib.core.animation.AnimationState<ArachnoidTrisectorEntity> state =
                    new software.bernie.geckolib.core.animation.AnimationState<>(
                            entity,
                            limbSwing,
                            limbSwingAmount,
                            partialTick,
                            moving
                    );
            // The state carries the tick, the entity and model data with negated head yaw and
            // pitch. addAdditionalStateData and handleAnimations then use the renderer's instance
            // id to update the baked model's bones that the walk reads.
            state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
            state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
            state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(
                    shouldSit,
                    entity.m_6162_(),
                    -netHeadYaw,
                    -partialHeadPitch
            ));
            this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }

        // A 0.01 upward offset, applied after the rotations, shifts the model frame and every bone
        // frame.
        geckoPose.m_252880_(0.0f, 0.01f, 0.0f);

        java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
        // The origin mixes the entity's three position pairs through m_14139_ with partialTick;
        // the pose offset of each bone is added to it.
        Vec3 modelOrigin = new Vec3(
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
        );
        // The model-level frame is stored under MODEL_FRAME only when all its values are finite.
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(geckoPose, modelOrigin);
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        // selectedHierarchy builds the set of bones to visit from the requested names, using the
        // given name and child accessors.
        java.util.Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
        java.util.Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(),
                requestedBones,
                GeoBone::getName,
                GeoBone::getChildBones
        );
        // Output is capped at 1024 entries both here and inside the recursive walk.
        for (GeoBone bone : sourceModel.topLevelBones()) {
            if (result.size() >= 1024) {
                break;
            }
            geckoRendererWalk(geckoPose, bone, modelOrigin, result, 0, requestedBones, selectedBones);
        }
        return java.util.Map.copyOf(result);
    }

    private static void geckoRendererWalk(
            PoseStack pose,
            GeoBone bone,
            Vec3 origin,
            java.util.Map<String, GeckoRendererBoneFrame> output,
            int depth,
            java.util.Set<String> requested,
            java.util.Set<?> selected
    ) {
        // Recursion stops at 1024 entries, beyond depth 128, or at a bone outside a non-null
        // selected set, which also skips that bone's children.
        if (output.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
            return;
        }
        // Push and pop in try/finally keep each bone's transform out of its siblings, even if a
        // step throws.
        pose.m_85836_();
        try {
            // The frame is read while the matrix sits at the bone's pivot; the pivot offset is
            // undone before the children, so they build on the bone's transform without it.
            RenderUtils.translateMatrixToBone(pose, bone);
            RenderUtils.translateToPivotPoint(pose, bone);
            RenderUtils.rotateMatrixAroundBone(pose, bone);
            RenderUtils.scaleMatrixForBone(pose, bone);
            // A null requested set records every visited bone.
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f matrix = pose.m_85850_().m_252922_();
                // The axes come from transforming unit points and subtracting the transformed
                // origin, so they carry rotation and scale. A pure scale of 7 gives an x axis of
                // (7,0,0).
                org.joml.Vector3f p = matrix.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = matrix.transformPosition(new org.joml.Vector3f(1f, 0f, 0f));
                org.joml.Vector3f y = matrix.transformPosition(new org.joml.Vector3f(0f, 1f, 0f));
                org.joml.Vector3f z = matrix.transformPosition(new org.joml.Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z)
                );
                // Frames with any non-finite component are dropped.
                if (frame.finite()) {
                    output.put(bone.getName(), frame);
                }
            }
            RenderUtils.translateAwayFromPivotPoint(pose, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (output.size() >= 1024) {
                    return;
                }
                geckoRendererWalk(pose, child, origin, output, depth + 1, requested, selected);
            }
        } finally {
            pose.m_85849_();
        }
    }

    private float ultimateVisualYaw(
            ArachnoidTrisectorEntity entity,
            float partialTick,
            float vanillaBodyYaw
    ) {
        return entity.ultimateSampleVisualYaw(partialTick, vanillaBodyYaw);
    }

    @Override
    protected void applyRotations(ArachnoidTrisectorEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        super.applyRotations(
                entity,
                poseStack,
                ageInTicks,
                this.ultimateVisualYaw(entity, partialTick, rotationYaw),
                partialTick
        );
    }

    @Override
    public void actuallyRender(PoseStack poseStack, ArachnoidTrisectorEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The earlier field values are saved and put back in finally, so these fields return to
        // their prior state when this call ends, even on an exception.
        AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousUseShaderBoneCache = this.useShaderBoneCache;
        this.useShaderBoneCache = !isReRender
                && renderType != null
                && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // enterDraw gets null on re-renders; whatever it returns is handed back to restoreDraw at
        // the end.
        net.minecraft.world.entity.Entity groundSupport = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
        try {
            // A mesh is captured only on a first pass with a render type, no glow mask, and
            // AnimatedWorldMesh.available reporting true.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
                        model,
                        animatable,
                        renderType,
                        texture,
                        bufferSource,
                        alpha
                );
                if (mesh != null) {
                    // The flag is true only when the render type equals m_110473_ built from the
                    // same texture.
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
                }
            }

            super.actuallyRender(
                    poseStack,
                    animatable,
                    model,
                    renderType,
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

            // The base render has already walked the bones into the capture through
            // renderCubesOfBone; bufferSource is cast to MultiBufferSource.BufferSource for
            // submit.
            if (this.gpuCapture != null) {
                this.gpuCapture.submit(
                        renderType,
                        (MultiBufferSource.BufferSource) bufferSource,
                        packedLight,
                        packedOverlay,
                        red,
                        green,
                        blue,
                        alpha
                );
            }
        } finally {
            this.gpuCapture = previousCapture;
            this.useShaderBoneCache = previousUseShaderBoneCache;
            AnimationGroundSupport.restoreDraw(groundSupport);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The order is: capture sampling first, then the bone cache when
        // CubeGeometrySupport.renderBone returns true, and only then the default per-cube path.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, poseStack);
            return;
        }
        if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity rawEntity) {
        if (rawEntity instanceof ArachnoidTrisectorEntity entity) {
            // Scale 7 matches preRender and the bone frames; any other entity type gets three
            // zeros.
            double scale = 7.0;
            BakedGeoModel model = this.getGeoModel()
                    .getBakedModel(this.getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
        }
        return new double[3];
    }

    public void geckoGlowPass(ResourceLocation texture, Runnable pass) {
        // Restoring the previous mask lets nested glow passes unwind to the outer pass's texture.
        ResourceLocation previous = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            pass.run();
        } finally {
            this.geckoGlowMask = previous;
        }
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Under a glow mask, cubes that are not visible are skipped. Otherwise CubeGeometrySupport
        // gets the first chance, and the base method runs only when that call returns false.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
            return;
        }
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
