/*
 * Draws the spider entity through GeckoLib at three times model size and also reports where each
 * bone sits in world space without drawing anything. geckoRendererBones rebuilds the same
 * pose-stack transforms that rendering uses, runs the animation if no IK pose has been evaluated,
 * and walks the bone tree into named frames. During a real draw, actuallyRender chooses a path for
 * each frame: an AnimatedWorldMesh capture that samples bone matrices, a shader bone cache, or
 * normal cube emission. geckoGlowPass sets a mask for the length of one pass, which turns both of
 * those paths off and filters cubes one by one.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.entity.model.SpiderLurkerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SpiderLurkerRenderer extends GeoEntityRenderer<SpiderLurkerEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
     * samples bones into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Chosen for each actuallyRender call and restored afterwards, so it only applies to the draw
     * in progress.
     */
    private boolean useShaderBoneCache;

    /**
     * Set only for the length of geckoGlowPass; while non-null, cubes outside the mask are skipped
     * and both accelerated paths are disabled.
     */
    private net.minecraft.resources.ResourceLocation geckoGlowMask;

    public SpiderLurkerRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SpiderLurkerModel());
        // Sets this inherited field to zero when the renderer is built.
        this.f_114477_ = 0F;
    }

    @Override
    public RenderType getRenderType(SpiderLurkerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ is true the parent's render type is kept; otherwise a type is built by
        // m_110458_ from this renderer's texture for the entity.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        else
            return RenderType.m_110458_(m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderLurkerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Fixed triple scale; geckoRendererDefaultBounds and geckoRendererBones use the same
        // factor of 3 so their numbers match what is drawn.
        this.scaleHeight = 3.0F;
        this.scaleWidth = 3.0F;

        float previewScale = entity.geckoPreviewScale();
        // Skipped on re-render passes, so the preview scale is applied once per frame and does not
        // compound.
        if (!isReRender && previewScale != 1.0F)
            poseStack.m_85841_(previewScale, previewScale, previewScale);

        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof SpiderLurkerEntity entity))
            return java.util.Map.of();
        software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = this.getGeoModel()
                .getBakedModel(this.getGeoModel().getModelResource(entity));

        PoseStack stack = new PoseStack();
        float scale = 3.0F;
        if (!Float.isFinite(scale))
            return java.util.Map.of();
        stack.m_85841_(scale, scale, scale);
        // Sitting needs a vehicle whose shouldRiderSit is true; a sitting entity gets no limb
        // swing below.
        boolean sit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyRot = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headRot = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float rollRot = headRot - bodyRot;
        if (sit && entity.m_20202_() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
            bodyRot = net.minecraft.util.Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            // Wraps the head-body difference into degrees and clamps it to ±85. Example: head 100,
            // vehicle body 0 gives clamp 85 and body 15; since 85² > 2500, body gains 17 to become
            // 32, leaving rollRot 68.
            float clamp = net.minecraft.util.Mth.m_14036_(net.minecraft.util.Mth.m_14177_(headRot - bodyRot), -85, 85);
            bodyRot = headRot - clamp;
            if (clamp * clamp > 2500F)
                bodyRot += clamp * 0.2F;
            rollRot = headRot - bodyRot;
        }
        if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
            net.minecraft.core.Direction bed = entity.m_21259_();
            if (bed != null) {
                // Moves the model toward the bed by standing eye height minus 0.1 along the bed
                // direction, opposite its x and z steps.
                float shift = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * shift, 0.0F, -bed.m_122431_() * shift);
            }
        }
        // Calls the overridden applyRotations, so these frames use the same visual yaw as the
        // drawn model.
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyRot, partialTick);

        // Animation is driven here only when no evaluated IK pose exists; otherwise the bones keep
        // their current pose.
        if (!net.lanvirel.client.renderer.GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0F;
            float limbSwingRate = 0F;
            if (!sit && entity.m_6084_()) {
                limbSwingRate = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_())
                    limbSwing *= 3F;
                if (limbSwingRate > 1F)
                    limbSwingRate = 1F;
            }
            float headYaw = net.minecraft.util.Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            net.minecraft.world.phys.Vec3 motion = entity.m_20184_();
            // Average of absolute x and z velocity; for example (0.1, y, 0.3) gives 0.2. Vertical
            // motion is ignored.
            float motionMagnitude = (float) (Math.abs(motion.f_82479_) + Math.abs(motion.f_82481_)) / 2F;
            // Both the speed threshold and a non-zero swing rate are needed, so a mounted or
            // non-alive entity never counts as moving.
            boolean moving = motionMagnitude >= this.getMotionAnimThreshold(entity) && limbSwingRate != 0.0F;
            software.bernie.geckolib.core.animation.AnimationState<SpiderLurkerEntity> state =
                    new software.bernie.geckolib.core.animation.AnimationState(entity, limbSwing, limbSwingRate, partialTick, moving);
            state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
            state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
            state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
                    new software.bernie.geckolib.model.data.EntityModelData(sit, entity.m_6162_(), -rollRot, -headYaw));
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }

        // Small upward lift applied before any bone transform, so every frame below is raised by
        // it.
        stack.m_252880_(0.0F, 0.01F, 0.0F);

        java.util.LinkedHashMap<String, GeckoRendererBoneFrame> bones = new java.util.LinkedHashMap<>();
        // Interpolated world position; bone offsets from the pose stack are added to it.
        net.minecraft.world.phys.Vec3 root = new Vec3(
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, root);
        if (modelFrame.finite())
            bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        java.util.Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
        // Narrows the walk to the selected hierarchy; a bone not in the set is skipped along with
        // all its children.
        java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selectedBones =
                GeckoRendererSources.selectedHierarchy(
                        sourceModel.topLevelBones(), requestedBones,
                        software.bernie.geckolib.cache.object.GeoBone::getName,
                        software.bernie.geckolib.cache.object.GeoBone::getChildBones);
        // Stops starting new top-level walks once 1024 entries exist.
        for (software.bernie.geckolib.cache.object.GeoBone bone : sourceModel.topLevelBones()) if (bones.size() < 1024) geckoRendererWalk(stack, bone, root, bones, 0, requestedBones, selectedBones);
        // Returns an unmodifiable copy, so callers cannot change the collected map.
        return java.util.Map.copyOf(bones);
    }

    private static void geckoRendererWalk(
            PoseStack stack,
            software.bernie.geckolib.cache.object.GeoBone bone,
            net.minecraft.world.phys.Vec3 root,
            java.util.Map<String, GeckoRendererBoneFrame> bones,
            int depth,
            java.util.Set<String> requested,
            java.util.Set<?> selected) {
        // The 1024-entry cap, the depth limit of 128 and the selection filter bound the work done
        // on deep or cyclic trees; a null selection allows every bone.
        if (bones.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
            return;
        // Each push is matched by the pop in finally, even when the loop returns early, so the
        // caller's stack is left balanced.
        stack.m_85836_();
        try {
            // Same transform order GeckoLib uses to draw a bone, so the frame matches the rendered
            // cube.
            software.bernie.geckolib.util.RenderUtils.translateMatrixToBone(stack, bone);
            software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(stack, bone);
            software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundBone(stack, bone);
            software.bernie.geckolib.util.RenderUtils.scaleMatrixForBone(stack, bone);
            // A null request set records every visited bone; otherwise bones that are not
            // requested are still walked so their children can be reached.
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f matrix = stack.m_85850_().m_252922_();
                // Transforms the origin and three unit points; subtracting the origin gives axis
                // vectors that carry the bone's scale, so with scale 3 each axis has length 3.
                org.joml.Vector3f p = matrix.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = matrix.transformPosition(new org.joml.Vector3f(1F, 0F, 0F));
                org.joml.Vector3f y = matrix.transformPosition(new org.joml.Vector3f(0F, 1F, 0F));
                org.joml.Vector3f z = matrix.transformPosition(new org.joml.Vector3f(0F, 0F, 1F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        root.m_82520_(p.x, p.y, p.z),
                        new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                // Frames with NaN or infinite parts are dropped, but their children are still
                // visited.
                if (frame.finite())
                    bones.put(bone.getName(), frame);
            }
            // Pivot offset is undone before the children so that they start from this bone's
            // frame.
            software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
                if (bones.size() >= 1024)
                    return;
                geckoRendererWalk(stack, child, root, bones, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    private float ultimateVisualYaw(SpiderLurkerEntity entity, float partialTick, float vanillaYaw) {
        // Visual yaw comes from the entity, which is given the normal interpolated body yaw to
        // work from.
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(SpiderLurkerEntity entity, PoseStack stack, float ageInTicks, float bodyYaw, float partialTick) {
        // Replaces the body yaw for real draws and for geckoRendererBones alike.
        super.applyRotations(entity, stack, ageInTicks, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderLurkerEntity entity, BakedGeoModel model, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Capture and cache flag are saved and restored in finally, so a nested or failed render
        // cannot leave another draw's state behind.
        AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        // Shader bone cache only on the first pass, with a render type, outside glow passes, and
        // when AnimatedWorldMesh reports Iris entity buffers.
        this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-render passes pass null here; the value returned is handed back to restoreDraw
        // afterwards.
        net.minecraft.world.entity.Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
                net.minecraft.resources.ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null)
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == net.minecraft.client.renderer.RenderType.m_110473_(texture));
            }
            // The parent walks the bones and calls renderCubesOfBone, which fills the capture
            // instead of writing vertices.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            if (this.gpuCapture != null) {
                // Captured meshes are submitted once after the walk; buffers must be a
                // BufferSource here or the cast fails.
                this.gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers,
                        light, overlay, red, green, blue, alpha);
            }
        } finally {
            this.gpuCapture = previousCapture;
            this.useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer buffer,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Capture takes priority: the bone matrix is sampled and no cubes are emitted.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
            return;
        }
        // The cache helper reports whether it drew the bone; on false, normal cube rendering runs.
        if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(
                bone, stack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
            return;
        super.renderCubesOfBone(stack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
        // Other entity types get a zero-filled array of three values.
        if (!(raw instanceof SpiderLurkerEntity entity))
            return new double[3];
        double MODEL_SCALE = 3;
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // Model bounds scaled by 3 on each axis, matching the render scale.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
    }

    /**
     * Sets the mask only while the pass runs and restores the previous one even if the pass
     * throws, so nested passes unwind correctly.
     */
    public void geckoGlowPass(net.minecraft.resources.ResourceLocation mask, Runnable pass) {
        var prev = this.geckoGlowMask;
        try {
            this.geckoGlowMask = mask;
            pass.run();
        } finally {
            this.geckoGlowMask = prev;
        }
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
            float green, float blue, float alpha) {
        // Under a glow mask, cubes that GlowMaskSupport marks as not visible are skipped
        // completely.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        // Custom geometry may draw the cube itself; the parent draws it only when this returns
        // false.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
