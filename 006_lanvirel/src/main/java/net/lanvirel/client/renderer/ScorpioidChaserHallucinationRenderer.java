/*
 * Draws the scorpioid chaser hallucination entity through GeckoLib at a fixed 0.8 visual scale,
 * and gives other code its animated bone frames and default bounds. geckoRendererBones rebuilds
 * the pose transform the renderer would use, runs animations when no IK pose has been evaluated
 * yet, and then walks the bone tree to record a world-space position and three axis vectors per
 * bone. While drawing, actuallyRender may set a GPU mesh capture and a shader-cache flag that
 * renderCubesOfBone reads, and geckoGlowPass sets a glow mask that renderCube uses to skip cubes.
 * Each of these fields is saved before its scope and restored in a finally block, so nested or
 * failed draws leave the outer values in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ScorpioidChaserHallucinationEntity;
import net.lanvirel.entity.model.ScorpioidChaserHallucinationModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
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

public class ScorpioidChaserHallucinationRenderer
        extends GeoEntityRenderer<ScorpioidChaserHallucinationEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender after AnimatedWorldMesh.select found a mesh; while set,
     * renderCubesOfBone samples bone poses into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Recomputed on each actuallyRender call: true only for a first pass with a render type, no
     * glow mask, and AnimatedWorldMesh.usesIrisEntityBuffers() returning true.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only while geckoGlowPass runs its callback; it turns off both GPU capture and the
     * shader bone cache, and filters cubes in renderCube.
     */
    private ResourceLocation geckoGlowMask;

    public ScorpioidChaserHallucinationRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new ScorpioidChaserHallucinationModel());
        this.f_114477_ = 0.5F;
    }

    @Override
    public RenderType getRenderType(ScorpioidChaserHallucinationEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When the entity's m_20145_() check holds, the parent's render type is kept; otherwise a
        // RenderType.m_110458_ type is built from this renderer's texture for the entity.
        if (animatable.m_20145_()) return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110458_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, ScorpioidChaserHallucinationEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // This 0.8 must stay equal to the constants in geckoRendererBones and
        // geckoRendererDefaultBounds, or the reported bone frames and bounds drift from what is
        // drawn.
        float scale = 0.8f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // Skipped on re-render passes and when the preview scale is exactly 1, since scaling by 1
        // changes nothing.
        if (!isReRender && previewScale != 1f) poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(ScorpioidChaserHallucinationEntity entityLivingBaseIn) {
        // Zero keeps the death animation from tipping the body over.
        return 0f;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity type yields an empty map rather than an error.
        if (!(rawEntity instanceof ScorpioidChaserHallucinationEntity entity)) return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();

        // Apply the same visual scale as preRender() through the PoseStack.
        float visualScale = 0.8f;
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        // Sitting needs both a vehicle and that vehicle's shouldRiderSit() to agree.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            // Head yaw is clamped to 85 degrees either side of the vehicle's body. Example: head
            // 100, vehicle body 0 gives clamped 85 and body 15; since 85 squared exceeds 2500
            // (past 50 degrees) the body gains 17 more, ending at 32, with net head yaw 68.
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f) bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == Pose.SLEEPING) {
            var bed = entity.m_21259_();
            if (bed != null) {
                // The model is shifted against the bed direction's x and z steps by the STANDING
                // value of m_20236_ less 0.1.
                float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
                stack.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
            }
        }

        // Age plus partial tick gives a smooth time value for the rotation step.
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

        // When an IK pose was already evaluated for this entity, animations are not run again
        // here, so this query does not disturb that pose.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0f;
            float limbAmount = 0f;
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                // For entities where m_6162_() holds, limb swing runs three times as fast.
                if (entity.m_6162_()) limbSwing *= 3f;
                limbAmount = Math.min(1f, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Moving means the mean of the absolute x and z velocity reaches the motion threshold
            // and the limb amount is non-zero. Example: velocity x 0.1, z 0.05 gives 0.075; a
            // sitting or non-m_6084_ entity keeps limb amount 0 and never counts as moving.
            boolean moving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= this.getMotionAnimThreshold(entity) && limbAmount != 0f;
            AnimationState<ScorpioidChaserHallucinationEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            // Yaw and pitch are negated before they go into the model data.
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }
        // A small upward lift is added after animation, matching the render offset.
        stack.m_252880_(0f, 0.01f, 0f);

        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Partial-tick interpolated entity position.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // The model frame is stored only when all its values are finite, so callers never see NaN
        // or infinite frames.
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // The selected set holds the requested bones and the hierarchy needed to reach them, so
        // the walk can prune other branches.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The map is capped at 1024 entries, which bounds the work for very large models.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Callers receive an immutable copy.
        return Map.copyOf(result);
    }

    /**
     * Null selected means no pruning and null requested means every bone is recorded; depth above
     * 128 stops runaway recursion.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
        stack.m_85836_();
        try {
            // The transform order follows GeckoLib's own bone rendering: translate, move to pivot,
            // rotate, scale.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                // The frame is read before leaving the pivot, so its position is the bone's pivot.
                // Each axis is a transformed unit point minus the transformed origin, so it
                // carries both rotation and scale.
                Matrix4f m = stack.m_85850_().m_252922_();
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
                Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
                Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            // Children must be visited after undoing the pivot offset but while this bone's
            // rotation and scale still apply.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            // Popping in finally keeps the stack balanced even when a child walk throws.
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, ScorpioidChaserHallucinationEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-render passes pass null, so ground support only wraps the first pass.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                var texture = this.m_5478_(entity);
                var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                // The capture's flag is true when the render type equals RenderType.m_110473_ for
                // the entity's texture.
                if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            // Submission happens after the parent pass, once every bone has been sampled into the
            // capture; the buffers are cast to a BufferSource here.
            if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
        } finally {
            // Restoring all three pieces of state lets a nested render leave the outer draw
            // unaffected.
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // With a capture active, cubes are not drawn at all; only the bone pose is recorded.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // The parent path runs only when the shader cache is off or CubeGeometrySupport.renderBone
        // reports false.
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get a zero-filled three-element array.
        if (!(raw instanceof ScorpioidChaserHallucinationEntity entity)) return new double[3];
        double scale = 0.8;
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // Model bounds are scaled by the same 0.8 used for drawing on all three axes.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * The mask is set only for the duration of draw and then put back, so nested glow passes
     * restore the outer mask.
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
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // Under a glow mask, cubes that GlowMaskSupport reports as not visible are skipped
        // entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        // The parent cube renderer is the fallback when CubeGeometrySupport.render does not handle
        // the cube.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
