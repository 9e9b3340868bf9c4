/*
 * Renders a GeckoLib-animated entity and also exposes its bone poses and default model bounds to
 * other code. During drawing, actuallyRender sets per-call state in gpuCapture and
 * useShaderBoneCache, and geckoGlowPass sets geckoGlowMask. renderCubesOfBone and renderCube read
 * that state to choose between sampling bones into a GPU mesh capture, a cached geometry path, or
 * the default GeckoLib cube output. Each of these three fields is saved before a call and restored
 * in a finally block, so nested or re-render calls hand back the outer values. Outside drawing,
 * geckoRendererBones rebuilds the pose on a fresh PoseStack, optionally runs the animation
 * controllers, and walks the bone tree to record a world-space origin and three axis vectors per
 * bone.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.CaveWebEntity;
import net.lanvirel.entity.model.CaveWebModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class CaveWebRenderer extends GeoEntityRenderer<CaveWebEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside an actuallyRender call that selected a mesh; while set,
     * renderCubesOfBone samples bone transforms into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only for a first-pass draw with a render type, no glow mask and usesIrisEntityBuffers()
     * true; it lets CubeGeometrySupport.renderBone try each bone first.
     */
    private boolean useShaderBoneCache;

    public CaveWebRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new CaveWebModel());
        // f_114477_ is set to zero at construction.
        this.f_114477_ = 0f;
    }

    @Override
    public RenderType getRenderType(CaveWebEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When animatable.m_20145_() is true the parent's render type is kept; otherwise
        // RenderType.m_110473_ is built from the entity texture, and actuallyRender checks for
        // that same type when it creates a capture.
        if(animatable.m_20145_()) return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110473_(m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, CaveWebEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Both scales are reset to 1 on every call before the parent runs.
        this.scaleHeight = 1;
        this.scaleWidth = 1;
        float previewScale = entity.geckoPreviewScale();
        // The preview scale is pushed only on a first pass and only when it differs from 1, so a
        // value of exactly 1 leaves the stack untouched.
        if (!isReRender && previewScale != 1.0f) poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(CaveWebEntity entityLivingBaseIn) {
        // Zero means no rotation is applied for the death pose.
        return 0.0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof CaveWebEntity entity)) {
            return Map.of();
        }
        var sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 1.0F;
        if (!Float.isFinite(visualScale)) {
            return Map.of();
        }
        stack.m_85841_(visualScale, visualScale, visualScale);
        // Sitting needs all three: m_20159_() true, a non-null m_20202_(), and that vehicle's
        // shouldRiderSit().
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            // With a living vehicle the body yaw follows the vehicle, and the head offset is
            // clamped to [-85, 85]. Example: if clamped is 60, then 60*60 = 3600 > 2500, so
            // bodyYaw = headYaw - 60 + 12 = headYaw - 48, giving netHeadYaw 48.
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) {
                bodyYaw += clamped * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                // The model is shifted against the bed direction by the standing eye offset less
                // 0.1. Example: direction components (1, 0) and offset 1.5 give a translation of
                // (-1.5, 0, 0).
                float offset = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animations are evaluated here only when no IK pose has already been evaluated for this
        // entity; otherwise the bones keep their current state.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            // Limb values stay zero when sitting or when m_6084_() is false. When m_6162_() is
            // true the swing is tripled, and the amount is capped at 1.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) limbSwing *= 3.0F;
                limbAmount = Math.min(1.0F, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
            // Horizontal speed is the mean of |x| and |z| velocity. Example: (0.04, 0, -0.02)
            // gives 0.03, which counts as moving if it reaches the threshold and limbAmount is
            // non-zero.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
            AnimationState<CaveWebEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            // Head yaw and pitch are passed negated, matching how the model data is built for the
            // animation controllers.
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }
        // This small upward shift is applied after the rotations, so every frame recorded below
        // includes it.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
        // Each axis is interpolated with Mth.m_14139_ over partialTick; bone positions are offsets
        // added to this point.
        net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // A model frame with non-finite values is left out rather than stored.
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // These sets limit the walk: only bones in selected are descended into, and only names in
        // requested are recorded; null for either means no limit.
        java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The map is capped at 1024 entries, model frame included, across every root.
            if (result.size() >= 1024) {
                break;
            }
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Map.copyOf gives callers an unmodifiable map.
        return Map.copyOf(result);
    }

    /**
     * Recursively applies GeckoLib's bone transforms to the shared stack and records a frame for
     * each requested bone. Depth 0 through 128 is accepted, so at most 129 levels are visited.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, net.minecraft.world.phys.Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
        if (result.size() >= 1024 || depth > 128
                || selected != null && !selected.contains(bone)) {
            return;
        }
        // This call is matched by m_85849_ in the finally block on every exit, including the early
        // return in the loop, so one bone's transforms reach only its own children.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f m = stack.m_85850_().m_252922_();
                // The frame's position is the image of the local origin, and each axis is the
                // image of a unit vector minus that position, so bone rotation and scale both show
                // in the axis lengths.
                org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
                org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
                org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z),
                        new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) {
                    result.put(bone.getName(), frame);
                }
            }
            // The pivot offset is undone before the children, so each child starts from this
            // bone's transformed space.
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
    public void actuallyRender(PoseStack stack, CaveWebEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // The previous capture and cache flag are kept so a nested render can be restored in the
        // finally block.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
        // A re-render passes null, so only the first pass registers the entity with
        // AnimationGroundSupport.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // A capture is tried only on a first pass with a render type, no active glow mask, and
            // AnimatedWorldMesh available.
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null) {
                    // The flag records whether the type is the m_110473_ variant for this texture.
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
                }
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            // The parent draw has filled the capture through renderCubesOfBone. Submitting casts
            // buffers to BufferSource, so a capture requires that kind of buffer source.
            if (gpuCapture != null) {
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
            }
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // While a capture is active, bones are only sampled and no vertices go to the consumer.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // The default cube output runs only when the cache is off or renderBone returns false.
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (!(raw instanceof CaveWebEntity entity)) {
            // Non-matching entities get a zero-filled array of three values.
            return new double[3];
        }
        double scale = 1.0 * 1.0;
        var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * Set only for the duration of geckoGlowPass; while set, mesh capture and the bone cache are
     * skipped and cubes are filtered.
     */
    private net.minecraft.resources.ResourceLocation geckoGlowMask;

    /**
     * Runs draw with texture as the glow mask and restores the earlier mask even if draw throws,
     * so nested passes get back the outer mask.
     */
    public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
        net.minecraft.resources.ResourceLocation before = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // During a glow pass, cubes that GlowMaskSupport.visible rejects are not drawn at all.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
            return;
        }
        // CubeGeometrySupport gets first try, and the parent renders only when it returns false.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
