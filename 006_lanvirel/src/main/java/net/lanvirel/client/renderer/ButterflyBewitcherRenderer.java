/*
 * Draws the butterfly entity through GeckoLib and also gives other renderer code each bone's world
 * frame and the model's default bounds. geckoRendererBones rebuilds the pose outside a draw: it
 * applies the body rotations, runs animation unless an IK pose was already evaluated, then walks
 * the baked bone tree and records each requested bone's position and axes. During a draw,
 * actuallyRender sets gpuCapture and useShaderBoneCache for that call only and restores them
 * afterwards. The bone and cube overrides read these fields to sample bones into a GPU mesh, use a
 * cached shader path, or fall back to GeckoLib. geckoGlowPass sets a mask texture for the length
 * of one draw, which filters cubes and turns off both mesh paths.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ButterflyBewitcherEntity;
import net.lanvirel.entity.model.ButterflyBewitcherModel;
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

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class ButterflyBewitcherRenderer extends GeoEntityRenderer<ButterflyBewitcherEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Set only inside actuallyRender when a mesh was selected; while it is set, renderCubesOfBone
     * samples bone poses into it and emits no vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only for a first-pass draw with a render type, no glow mask, and
     * AnimatedWorldMesh.usesIrisEntityBuffers() reporting true.
     */
    private boolean useShaderBoneCache;
    /**
     * Null outside geckoGlowPass, which makes the pass a normal one.
     */
    private ResourceLocation geckoGlowMask;

    public ButterflyBewitcherRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new ButterflyBewitcherModel());
        f_114477_ = 0.0F;
    }

    @Override
    public RenderType getRenderType(ButterflyBewitcherEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        // When this check on the entity holds, GeckoLib's default type is kept; otherwise a type
        // is built from this renderer's texture for the entity.
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.m_110458_(m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, ButterflyBewitcherEntity entity, BakedGeoModel model, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        // Width and height scale are reset to 1 on every frame, so preview scaling comes only from
        // the poseStack step below.
        float scale = 1.0F;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // Applied on the first pass only, because a re-render reuses the already scaled stack: a
        // preview scale of 2 applied twice would give 4.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(ButterflyBewitcherEntity entityLivingBaseIn) {
        // A zero angle means the base renderer's death rotation has no effect.
        return 0.0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof ButterflyBewitcherEntity entity)) {
            return Map.of();
        }
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // A fresh stack makes every matrix relative to the entity origin, not the camera.
        PoseStack stack = new PoseStack();
        float visualScale = 1.0F;
        if (!Float.isFinite(visualScale)) {
            return Map.of();
        }
        stack.m_85841_(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            // When riding a living vehicle, the head-to-body difference is limited to ±85 and the
            // body follows the head. Example: head 100 and vehicle body 0 give a difference of
            // 100, clamped to 85, so bodyYaw is 15. Since 85² = 7225 exceeds 2500 (|clamped| >
            // 50), it gains 17 and becomes 32, leaving netHeadYaw at 68.
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) {
                bodyYaw += clamped * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                // Shifts the model against the bed direction by the standing-pose value minus 0.1.
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Skipped once an IK pose exists, so evaluating the animation again would not overwrite
        // it.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            // Sitting or failing m_6084_ leaves swing and amount at 0, which also makes moving
            // false.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                // Swing is tripled when m_6162_ holds, so the limb cycle runs three times as fast.
                if (entity.m_6162_()) {
                    limbSwing *= 3.0F;
                }
                limbAmount = Math.min(1.0F, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Averages absolute x and z speed: velocity (0.02, y, 0.04) gives 0.03, which must
            // reach the threshold while limbAmount is nonzero.
            boolean moving = (float) (java.lang.Math.abs(velocity.f_82479_) + java.lang.Math.abs(velocity.f_82481_)) / 2.0F
                    >= this.getMotionAnimThreshold(entity)
                    && limbAmount != 0.0F;
            AnimationState<ButterflyBewitcherEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // The extra state data is added before handleAnimations so that the controllers can
            // read it.
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }
        // This 0.01 lift is in the stack before any frame is read, so it shifts the model frame
        // and every bone frame.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Frames store absolute world positions by adding their stack offset to this partial-tick
        // position.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
        );
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Limits the walk to the requested bones and the bones on their paths, so subtrees with
        // nothing requested are not transformed.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                bone -> bone.getName(), bone -> bone.getChildBones());
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Caps output at 1024 entries, also checked inside the walk.
            if (result.size() >= 1024) {
                break;
            }
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        // A bone left out of selected stops the walk for its whole subtree; a null selected allows
        // every bone.
        if (result.size() >= 1024
                || depth > 128
                || selected != null && !selected.contains(bone)) {
            return;
        }
        // The push here and the pop in finally keep the caller's stack balanced even after the
        // early return inside the child loop.
        stack.m_85836_();
        try {
            // The matrix is read after the pivot step and before translateAwayFromPivotPoint, so
            // the frame sits at the bone's pivot with its rotation and scale.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // A null requested set records every bone visited.
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f m = stack.m_85850_().m_252922_();
                // Each axis is a transformed unit point minus the transformed origin, so axis
                // length carries the bone scale: a bone scaled 2 gets an x axis of length 2.
                org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
                org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
                org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z)
                );
                // A non-finite frame is dropped, but the bone's children are still walked.
                if (frame.finite()) {
                    result.put(bone.getName(), frame);
                }
            }
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) {
                    return;
                }
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, ButterflyBewitcherEntity entity, BakedGeoModel model, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Saves the previous field values so nested draws get them back in finally.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // A re-render passes null so ground handling only applies to the first pass.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // A mesh is chosen only for a first pass that has a render type and is not a glow
            // pass.
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null) {
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
                }
            }
            // The base render walks the bones, which ends in renderCubesOfBone; when a capture is
            // set, that method samples the bones instead of drawing them.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            if (gpuCapture != null) {
                // The cast needs buffers to be a MultiBufferSource.BufferSource; any other
                // implementation throws ClassCastException.
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
            }
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
            float red, float green, float blue, float alpha) {
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // If the shader cache path returns false, drawing falls through to GeckoLib's per-cube
        // path.
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (!(raw instanceof ButterflyBewitcherEntity entity)) {
            // Other entity types get zero bounds of length 3.
            return new double[3];
        }
        double scale = 1.0;
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // With scale 1, the model bounds come back unchanged.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        // The previous mask is restored in finally, so nested passes and exceptions leave the
        // earlier mask in place.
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
        // In a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
        // skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
            return;
        }
        // The custom cube path is tried first; the base cube render runs only when it returns
        // false.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
