/*
 * Renders the millipede marauder as a GeckoLib model at a fixed 1.7 scale, and also gives other
 * systems world-space bone frames and default bounds. geckoRendererBones builds the same pose
 * transform that drawing uses (scale, sitting yaw clamp, sleeping offset, applyRotations) on a
 * fresh PoseStack. It runs the animations unless an IK pose was already evaluated, then walks the
 * bone tree and records each wanted bone's position and axes. actuallyRender sets per-draw state
 * (gpuCapture, useShaderBoneCache, and the glow mask set by geckoGlowPass). renderCubesOfBone and
 * renderCube read that state to choose a capture, a cached shader path, a custom cube path or
 * GeckoLib's default path. Each piece of state is saved and restored in finally blocks, so nested
 * draws see their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.MillipedeMarauderEntity;
import net.lanvirel.entity.model.MillipedeMarauderModel;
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

public class MillipedeMarauderRenderer extends GeoEntityRenderer<MillipedeMarauderEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside an actuallyRender call that selected an animated mesh; while it is set,
     * renderCubesOfBone samples bone poses into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Chosen again for each draw in actuallyRender and restored afterwards; when true,
     * renderCubesOfBone first tries CubeGeometrySupport.renderBone.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only while geckoGlowPass runs its draw; it disables mesh capture and the shader
     * bone cache, and it filters cubes in renderCube.
     */
    private ResourceLocation geckoGlowMask;

    public MillipedeMarauderRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new MillipedeMarauderModel());
        this.f_114477_ = 0f;
    }

    @Override
    public RenderType getRenderType(MillipedeMarauderEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ is true, GeckoLib's default render type is used; otherwise m_110458_ is
        // built from the texture that m_5478_ returns.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110458_(m_5478_(animatable));
    }

    /**
     * Shared by preRender and geckoRendererBones so that reported bone frames match the drawn
     * model; geckoRendererDefaultBounds uses a literal 1.7 that must stay equal to this.
     */
    private static final float MODEL_SCALE = 1.7F;

    @Override
    public void preRender(PoseStack poseStack, MillipedeMarauderEntity entity, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        // Reset on every call so that GeckoLib scales both height and width by 1.7 no matter what
        // was stored before.
        scaleHeight = MODEL_SCALE;
        scaleWidth = MODEL_SCALE;
        float previewScale = entity.geckoPreviewScale();
        // Preview scaling is applied only on the first pass, and it is skipped when the scale is
        // exactly 1.
        if (!isReRender && previewScale != 1f)
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any entity that is not a millipede marauder gets an empty map.
        if (!(rawEntity instanceof MillipedeMarauderEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float modelScale = MODEL_SCALE;
        if (!Float.isFinite(modelScale))
            return Map.of();
        stack.m_85841_(modelScale, modelScale, modelScale);
        // Sitting requires m_20159_ to be true, m_20202_ to be non-null, and that object's
        // shouldRiderSit to return true.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null
                && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // When sitting on a LivingEntity, body yaw follows the vehicle, and the head-to-body
        // difference is wrapped, then clamped to ±85°. Past 50° (2500 = 50²) the body turns a
        // further 20% toward the head. Example: head 100, vehicle 0 gives a difference clamped to
        // 85 and body 15; 7225 > 2500, so body becomes 32 and netHeadYaw 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // For a sleeping entity with a known m_21259_ direction, the stack is shifted against that
        // direction by m_20236_(STANDING) minus 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }
        // Age is ticks plus partialTick; because applyRotations is overridden, the body yaw passes
        // through ultimateVisualYaw here just as it does when drawing.
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animations run here only when no IK pose has been evaluated for this entity; otherwise
        // the bone state already on the model is read as it is.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                // When m_6162_ is true, the swing phase is tripled, and the swing amount is capped
                // at 1 in any case.
                if (entity.m_6162_())
                    limbSwing *= 3F;
                if (limbAmount > 1F)
                    limbAmount = 1F;
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Moving means the mean of the absolute x and z velocities reaches the motion
            // threshold and the swing amount is non-zero. For example, velocity (0.02, 0, 0.04)
            // gives 0.03.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F >= getMotionAnimThreshold(
                    entity) && limbAmount != 0F;
            AnimationState<MillipedeMarauderEntity> state = new AnimationState<>(entity, limbSwing, limbAmount,
                    partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            // Head yaw and pitch are passed negated, matching the sign that EntityModelData
            // expects here.
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(),
                    -netHeadYaw, -headPitch));
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }
        // This small upward shift comes after the rotations and before the walk, so every bone
        // frame and the model frame include it.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Bone positions are relative to the entity's position interpolated between the previous
        // and the current tick, so this origin is added to each one.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Only bones in this selected set are visited; the walk treats a null set as no
        // restriction.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The map is capped at 1024 entries, both here and inside the recursion.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // The returned map cannot be modified, and Map.copyOf does not keep the insertion order of
        // the LinkedHashMap.
        return Map.copyOf(result);
    }

    /**
     * Applies each bone's transforms in GeckoLib's render order: translate, pivot, rotate, scale.
     * It records the frame, then moves back off the pivot so children inherit the parent
     * transform. The push is matched by a pop in finally, so the stack stays balanced even on an
     * exception; depth beyond 128 stops the descent.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
                                          Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128
                || selected != null && !selected.contains(bone))
            return;
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // A null requested set records every bone that is visited.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // The bone origin and the three unit points are transformed; subtracting p turns
                // them into axis vectors that carry rotation and scale. For example, a bone scaled
                // by 2 gets an x axis 2 × 1.7 = 3.4 long.
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
                Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
                Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    /**
     * All of the yaw's value comes from the entity's ultimateSampleVisualYaw, which is given the
     * vanilla body yaw as input.
     */
    private float ultimateVisualYaw(MillipedeMarauderEntity entity, float partialTick, float vanillaYaw) {
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(MillipedeMarauderEntity entity, PoseStack stack, float age, float bodyYaw,
                                  float partialTick) {
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack stack, MillipedeMarauderEntity entity, BakedGeoModel model, RenderType type,
                               MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
                               int overlay, float red, float green, float blue, float alpha) {
        // The outer values are kept so that a nested actuallyRender, for example inside a glow
        // pass, cannot leave this draw's state changed.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        // The shader bone cache is used only on a first pass, with a render type, outside a glow
        // pass, and when AnimatedWorldMesh.usesIrisEntityBuffers() is true.
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-render passes enter with null; the value returned here is what restoreDraw gets back
        // in finally.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // Mesh capture is tried under the same first-pass, type and no-glow conditions, but
            // only when AnimatedWorldMesh.available() is true; a null mesh falls back to normal
            // vertex output.
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture,
                        buffers, alpha);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh,
                            type == RenderType.m_110473_(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
                    red, green, blue, alpha);
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
                                  float red, float green, float blue, float alpha) {
        // Priority order: capture sampling, then the cached shader bone path, then GeckoLib's
        // default cube rendering.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // A false result from renderBone means the bone was not handled, so GeckoLib's path draws
        // it.
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green,
                blue, alpha))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Any other entity gets zero sizes.
        if (!(raw instanceof MillipedeMarauderEntity entity))
            return new double[3];
        // Must match MODEL_SCALE so that the bounds agree with the drawn size.
        double scale = 1.7;
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * Sets the glow mask only while draw runs, and restores the earlier value even if draw throws,
     * so nested passes unwind correctly.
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
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
                           float green, float blue, float alpha) {
        // During a glow pass, cubes that GlowMaskSupport reports as not visible in the mask are
        // skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        // When CubeGeometrySupport.render returns true it has already emitted the cube, so
        // GeckoLib's renderCube is not called.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
