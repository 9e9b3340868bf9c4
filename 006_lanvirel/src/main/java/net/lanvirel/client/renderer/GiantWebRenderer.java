/*
 * Draws the giant web entity with GeckoLib at a fixed 1.7 scale and also serves its bone poses and
 * default bounds to other code. geckoRendererBones rebuilds the animated pose on a fresh PoseStack
 * and walks the bone tree, recording each selected bone as a world-space frame. During drawing,
 * actuallyRender picks one of three paths and renderCubesOfBone and renderCube follow it: capture
 * bone poses into an AnimatedWorldMesh, draw through the CubeGeometrySupport shader cache, or emit
 * cubes normally. The fields gpuCapture, useShaderBoneCache and geckoGlowMask are shared by these
 * methods, set only for one draw or glow pass and then restored.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.GiantWebEntity;
import net.lanvirel.entity.model.GiantWebModel;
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

public class GiantWebRenderer extends GeoEntityRenderer<GiantWebEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender's first pass; while set, renderCubesOfBone samples bone
     * poses instead of writing vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only for a first pass with a render type, no glow mask, and
     * AnimatedWorldMesh.usesIrisEntityBuffers().
     */
    private boolean useShaderBoneCache;
    /**
     * Set by geckoGlowPass for the length of its draw; while non-null, the capture and
     * shader-cache paths are off and renderCube filters cubes.
     */
    private ResourceLocation geckoGlowMask;

    public GiantWebRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new GiantWebModel());
        this.f_114477_ = 0F;
    }

    @Override
    public RenderType getRenderType(GiantWebEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ is true the parent's render type is kept; otherwise a RenderType.m_110458_
        // type is built from the entity's texture.
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.m_110458_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, GiantWebEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // scaleWidth and scaleHeight are set on every call, so the 1.7 scale holds even if
        // something changed them between frames.
        float scale = 1.7F;
        this.scaleWidth = scale;
        this.scaleHeight = scale;
        float previewScale = entity.geckoPreviewScale();
        // The preview scale is applied only on the initial pass and only when it differs from
        // exactly 1.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof GiantWebEntity entity))
            return Map.of();
        // The bone walk below reads this baked model's bones after handleAnimations has posed
        // them, not a separate copy.
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
            float visualScale = 1.7F;
            if (!Float.isFinite(visualScale))
                return Map.of();
            stack.m_85841_(visualScale, visualScale, visualScale);
            boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
            float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
            float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
            float netHeadYaw = headYaw - bodyYaw;
            // Example: if m_14177_ yields 70 for head minus vehicle body yaw 30, clamped is 70 and
            // bodyYaw becomes 30; since 70 squared is 4900 and above 2500, bodyYaw is nudged to
            // 44, leaving netHeadYaw 56.
            if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
                bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
                float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85F, 85F);
                bodyYaw = headYaw - clamped;
                if (clamped * clamped > 2500F)
                    bodyYaw += clamped * 0.2F;
                netHeadYaw = headYaw - bodyYaw;
            }
            if (entity.m_20089_() == Pose.SLEEPING) {
                Direction bed = entity.m_21259_();
                if (bed != null) {
                    float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                    // Shifts the model against the bed direction's X and Z by the standing eye
                    // height less 0.1.
                    stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
                }
            }
            this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
            // Animations are evaluated here only when GeckoRendererSources.hasEvaluatedIkPose is
            // false; otherwise bones are read in whatever pose they already hold.
            if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
                float limbSwing = 0;
                float limbAmount = 0;
                if (!shouldSit && entity.m_6084_()) {
                    limbAmount = entity.f_267362_.m_267711_(partialTick);
                    limbSwing = entity.f_267362_.m_267590_(partialTick);
                    if (entity.m_6162_())
                        limbSwing *= 3F;
                    limbAmount = Math.min(1F, limbAmount);
                }
                float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
                Vec3 velocity = entity.m_20184_();
                // Example: X velocity 0.04 and Z velocity 0.02 average to 0.03, which counts as
                // moving only if it reaches the threshold and limbAmount is non-zero.
                boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F >= this.getMotionAnimThreshold(entity) && limbAmount != 0;
                AnimationState<GiantWebEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
                state.setData(DataTickets.TICK, entity.getTick(entity));
                state.setData(DataTickets.ENTITY, entity);
                // Yaw and pitch are negated before being handed to the model data.
                state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
                this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
                this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
            }
            // Lifts everything 0.01 on Y before sampling, so both the model frame and every bone
            // frame carry that offset.
            stack.m_252880_(0, 0.01F, 0);
            LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
            // The interpolated entity position is added to each transformed point, turning
            // pose-stack space into world space.
            Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                    Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
            GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
            if (modelFrame.finite())
                result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
            Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
            // The selected set narrows the walk to the bones named in requested plus their
            // hierarchy, and the walk needs it to skip the other branches.
            Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
            for (GeoBone root : sourceModel.topLevelBones()) {
                // 1024 caps the number of frames in total, checked before each root and again
                // before each child.
                if (result.size() >= 1024)
                    break;
                geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
            }
            // Returns an unmodifiable copy, so callers cannot change the map.
            return Map.copyOf(result);
    }

    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        // A null selected set walks every bone; depth above 128 stops recursion on very deep
        // trees.
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
            return;
        // Push here and pop in finally keep the stack balanced even when a child walk exits early
        // or throws, so sibling bones start from their parent's matrix.
        stack.m_85836_();
        try {
            // Same translate, pivot, rotate, scale order as GeckoLib's bone rendering, so the
            // recorded frame matches the drawn bone.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // A null requested set records every visited bone; otherwise only bones whose names it
            // contains.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // Transforming the origin and unit axis points, then subtracting the origin,
                // yields axis vectors that carry the bone's rotation and scale; a frame that is
                // not finite is dropped.
                Vector3f p = m.transformPosition(new Vector3f()), x = m.transformPosition(new Vector3f(1, 0, 0)), y = m.transformPosition(new Vector3f(0, 1, 0)),
                        z = m.transformPosition(new Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Children start from this bone's matrix after the pivot offset is undone, as they do
            // during rendering.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, GiantWebEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
                               VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // Previous values are saved and restored in finally, so a nested or failed render cannot
        // leave a stale capture or cache flag behind.
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-renders pass null, so ground handling is entered only for the first pass.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
        if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
            ResourceLocation texture = this.m_5478_(entity);
            AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
            if (mesh != null)
                this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
        }
        super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
        if (this.gpuCapture != null)
            this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
        } finally {
        this.gpuCapture = previous;
        this.useShaderBoneCache = previousShaderCache;
        AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
            return;
        }
        // CubeGeometrySupport.renderBone returning false falls through to the normal per-cube
        // path.
        if (this.useShaderBoneCache
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get three zeros.
        if (!(raw instanceof GiantWebEntity entity))
            return new double[3];
            double scale = 1.7;
            BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
            // Model bounds are scaled by 1.7 on all three axes, matching the render scale.
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        // Saving the old mask lets glow passes nest, and restoring it in finally clears the mask
        // even if the draw throws.
        ResourceLocation before = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // During a glow pass, cubes GlowMaskSupport reports as not visible for the mask are
        // skipped entirely.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        // CubeGeometrySupport.render returning true means the cube was already drawn, so the
        // parent is not called.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
