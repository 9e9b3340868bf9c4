/*
 * Renders the larvae entity through GeckoLib and also gives other code per-bone world-space frames
 * and default bounds. A draw goes through preRender and then actuallyRender, which may send bone
 * cubes into an AnimatedWorldMesh capture that is submitted after the normal pass, or into a
 * shader bone cache. renderCubesOfBone and renderCube then pick the path for each bone or cube.
 * The fields gpuCapture, useShaderBoneCache and geckoGlowMask are instance state read by those
 * per-bone methods; each is set around a call and restored in a finally block, so nested calls see
 * their own values. geckoRendererBones rebuilds the pose on a fresh stack and walks the bone tree
 * to record frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.SpiderMatriarchLarvaeEntity;
import net.lanvirel.entity.layer.SpiderMatriarchLarvaeLayer;
import net.lanvirel.entity.model.SpiderMatriarchLarvaeModel;
import net.lanvirel.procedures.MatriarchLarvaeVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Implements both source interfaces, so one instance serves drawing, bone-frame queries and bounds
 * queries, all sharing the same GeoModel and visual scale procedure.
 */
public class SpiderMatriarchLarvaeRenderer extends GeoEntityRenderer<SpiderMatriarchLarvaeEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
     * samples bones into it instead of emitting cubes.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only during a first-pass draw with a render type, no glow mask, and AnimatedWorldMesh
     * reporting Iris entity buffers in use.
     */
    private boolean useShaderBoneCache;
    /**
     * Set only for the duration of geckoGlowPass; while non-null, GPU capture and the shader cache
     * are skipped and cubes are filtered by the mask.
     */
    private ResourceLocation geckoGlowMask;
    public SpiderMatriarchLarvaeRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SpiderMatriarchLarvaeModel());
        this.f_114477_ = 0f;
        this.addRenderLayer(new SpiderMatriarchLarvaeLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderMatriarchLarvaeEntity animatable, net.minecraft.resources.ResourceLocation texture, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick) {
        // invisible entities keep the default render type; otherwise a translucent one is used
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.m_110458_(m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderMatriarchLarvaeEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {

        entity.m_9236_();
        entity.m_20185_();
        entity.m_20186_();
        entity.m_20189_();
        // The same visual scale feeds scaleHeight and scaleWidth here, the root scale in
        // geckoRendererBones and the bounds, so drawn and queried geometry agree.
        float scale = (float) MatriarchLarvaeVisualScaleProcedure.execute(entity);
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // The preview factor goes onto the pose stack only when isReRender is false, and a value
        // of exactly 1.0 skips the call.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender( poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(SpiderMatriarchLarvaeEntity entity) {
        // Zero keeps the death rotation applied by applyRotations at no angle, both when drawing
        // and when geckoRendererBones replays the rotations.
        return 0f;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity type yields an empty immutable map rather than an error.
        if (!(rawEntity instanceof SpiderMatriarchLarvaeEntity entity)) {
            return Map.of();
        }
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // A fresh stack starts from the identity, so every frame is first measured relative to the
        // entity and then offset by the interpolated origin.
        PoseStack stack = new PoseStack();
        entity.m_9236_();
        entity.m_20185_();
        entity.m_20186_();
        entity.m_20189_();
        float visualScale = (float) MatriarchLarvaeVisualScaleProcedure.execute(entity);
        // A NaN or infinite scale would poison every matrix, so no frames are returned at all.
        if (!Float.isFinite(visualScale)) {
            return Map.of();
        }
        stack.m_85841_(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding a living mount, body yaw follows the mount. Example: if the wrapped
        // difference is 100, it is clamped to 85, so bodyYaw = headYaw - 85; since 85 * 85 = 7225
        // > 2500 (more than 50 degrees), a further 17 is added, leaving netHeadYaw at 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity ridable) {
            bodyYaw = Mth.m_14189_(partialTick, ridable.f_20884_, ridable.f_20883_);
            float clampedYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clampedYaw;
            if (clampedYaw * clampedYaw > 2500.0F) {
                bodyYaw += clampedYaw * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
            Direction bedDirection = entity.m_21259_();
            // With no bed direction the sleeping offset is skipped and the pose stays where
            // applyRotations puts it.
            if (bedDirection != null) {
                float eyeOffset = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
                stack.m_252880_(-bedDirection.m_122429_() * eyeOffset, 0.0F, -bedDirection.m_122431_() * eyeOffset);
            }
        }
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // The animation state is built and run only when GeckoRendererSources reports no evaluated
        // IK pose for this entity, so an existing pose is not overwritten.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwingAmount = 0.0F;
            float limbSwing = 0.0F;
            // Limb swing stays zero while sitting or when m_6084_ is false, which also forces
            // moving to false below.
            if (!shouldSit && entity.m_6084_()) {
                limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) {
                    limbSwing *= 3.0F;
                }
                // Capped at 1.0 so a large swing amount cannot exaggerate walk animations.
                if (limbSwingAmount > 1.0F) {
                    limbSwingAmount = 1.0F;
                }
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Moving needs the mean of the absolute first and third velocity components to reach
            // the threshold; for example (0.02, y, -0.04) gives 0.03.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity)
                    && limbSwingAmount != 0.0F;
            AnimationState<SpiderMatriarchLarvaeEntity> animationState =
                    new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
            animationState.setData(DataTickets.TICK, entity.getTick(entity));
            animationState.setData(DataTickets.ENTITY, entity);
            // Yaw and pitch are passed negated into the model data.
            animationState.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            this.getGeoModel().addAdditionalStateData(
                    entity, this.getInstanceId(entity), animationState::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
        }
        // This small upward shift is applied before any frame is measured, so it is included in
        // the model frame and every bone frame.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // The model frame goes in first and counts toward the 1024-entry cap; non-finite frames
        // are dropped silently.
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // selectedHierarchy limits which subtrees are walked, while requested limits which walked
        // bones are recorded.
        java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
        for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024) {
                break;
            }
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // insertion order of the LinkedHashMap is not guaranteed to callers.
        return Map.copyOf(result);
    }

    private static void geckoRendererWalk(
            PoseStack stack,
            software.bernie.geckolib.cache.object.GeoBone bone,
            Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result,
            int depth,
            java.util.Set<String> requested,
            java.util.Set<?> selected) {
        // The entry cap and a depth limit of 128 bound the recursion, even for very deep or large
        // bone trees.
        if (result.size() >= 1024 || depth > 128) {
            return;
        }
        // A bone outside a non-null selection is skipped with its whole subtree; a null selection
        // walks every bone.
        if (selected != null && !selected.contains(bone)) {
            return;
        }
        // The call in the finally block runs on every path, exceptions included, so siblings start
        // from the parent's transform rather than this bone's.
        stack.m_85836_();
        try {
            // These four steps follow GeckoLib's order for placing a bone: position, pivot,
            // rotation, scale.
            software.bernie.geckolib.util.RenderUtils.translateMatrixToBone(stack, bone);
            software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(stack, bone);
            software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundBone(stack, bone);
            software.bernie.geckolib.util.RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f matrix = stack.m_85850_().m_252922_();
                // Each axis is a transformed unit point minus the transformed origin. Example: a
                // matrix scaling by 2 and translating by (0,1,0) gives p = (0,1,0) and an x axis
                // of (2,0,0), so the axes keep the bone's scale.
                org.joml.Vector3f p = matrix.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = matrix.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
                org.joml.Vector3f y = matrix.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
                org.joml.Vector3f z = matrix.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) {
                    result.put(bone.getName(), frame);
                }
            }
            // This step comes after the frame is read and before the children, so child bones are
            // placed from the parent's un-pivoted transform.
            software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) {
                    break;
                }
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, SpiderMatriarchLarvaeEntity entity,
                               BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource,
                               VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                               int packedOverlay, float red, float green, float blue, float alpha) {
        // The previous values are kept so a nested call, such as a layer re-render, restores the
        // outer draw's state on exit.
        AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        this.useShaderBoneCache = !isReRender && renderType != null
                && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // The guard is entered with null for re-renders and handed back to restoreDraw in finally.
        Entity groundGuard = AnimationGroundSupport.enterDraw(isReRender ? null : entity);
        try {
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
                        model, entity, renderType, texture, bufferSource, alpha);
                if (mesh != null) {
                    // The boolean records whether the render type equals the one
                    // RenderType.m_110473_ returns for this texture.
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
                }
            }
            // During this call, renderCubesOfBone diverts bones into gpuCapture when a capture
            // exists.
            super.actuallyRender(poseStack, entity, model, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            if (this.gpuCapture != null) {
                // The cast requires bufferSource to be a MultiBufferSource.BufferSource; any other
                // implementation throws here.
                this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource,
                        packedLight, packedOverlay, red, green, blue, alpha);
            }
        } finally {
            this.gpuCapture = previousCapture;
            this.useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(groundGuard);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone,
                                  VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Priority is capture sampling first, then the shader bone cache, then GeckoLib's default
        // cube drawing.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, poseStack);
            return;
        }
        // If CubeGeometrySupport returns false, the bone falls through to the default path.
        if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(
                bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        if (!(rawEntity instanceof SpiderMatriarchLarvaeEntity entity)) {
            // Other entity types get three zeros.
            return new double[3];
        }
        entity.m_9236_();
        entity.m_20185_();
        entity.m_20186_();
        entity.m_20189_();
        double scale = MatriarchLarvaeVisualScaleProcedure.execute(entity);
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // Model bounds are scaled evenly on all three axes by the same visual scale used for
        // drawing.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * Runs draw with the mask set, then restores the previous mask, so nested glow passes unwind
     * correctly.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        ResourceLocation previous = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = previous;
        }
    }

    @Override
    public void renderCube(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoCube cube,
                           VertexConsumer buffer, int packedLight, int packedOverlay,
                           float red, float green, float blue, float alpha) {
        // Inside a glow pass, cubes GlowMaskSupport reports as not visible for the mask are
        // skipped entirely.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
        // CubeGeometrySupport may draw the cube itself; only a false result falls back to
        // GeckoLib's own cube rendering.
        if (CubeGeometrySupport.render(
                cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
