/*
 * Draws the termite tunneler queen through GeckoLib at a fixed 6.5 scale. It also rebuilds the
 * same pose on a fresh PoseStack to give other code per-bone world frames and scaled default
 * bounds without drawing. Three fields carry state from one draw into the per-bone and per-cube
 * hooks: gpuCapture, useShaderBoneCache and geckoGlowMask. actuallyRender and geckoGlowPass set
 * them and restore the previous values in finally blocks, so nested or failing draws leave the
 * outer values in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TermiteTunnelerQueenEntity;
import net.lanvirel.entity.model.TermiteTunnelerQueenModel;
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

public class TermiteTunnelerQueenRenderer extends GeoEntityRenderer<TermiteTunnelerQueenEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender, when AnimatedWorldMesh.select returned a mesh. While
     * set, renderCubesOfBone samples bone matrices instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only for a non-rerender draw that has a render type, no glow mask, and Iris entity
     * buffers in use.
     */
    private boolean useShaderBoneCache;
    /**
     * Set only while geckoGlowPass runs its draw. A non-null value turns off the GPU capture and
     * the shader cache, and filters cubes in renderCube.
     */
    private ResourceLocation geckoGlowMask;
    public TermiteTunnelerQueenRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new TermiteTunnelerQueenModel());
        this.f_114477_ = 1.4F; //shadowSize
    }

    @Override
    public RenderType getRenderType(TermiteTunnelerQueenEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTicks) {
        // When animatable.m_20145_() is true, the GeckoLib default type is kept. Otherwise the
        // type is built from the entity texture by RenderType.m_110458_.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTicks);
        return RenderType.m_110458_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, TermiteTunnelerQueenEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Reassigned on every pre-render, so drawing uses the same 6.5 as geckoRendererBones and
        // geckoRendererDefaultBounds.
        this.scaleWidth = (float) (6.5);
        this.scaleHeight = (float) (6.5);
        float previewScale = animatable.geckoPreviewScale();
        // Skipped on re-renders and when the factor is exactly 1, so the preview scale multiplies
        // the stack at most once per primary draw.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(TermiteTunnelerQueenEntity entityLivingBaseIn) {
        // A zero maximum means applyRotations adds no tilt while the entity is dying.
        return 0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity type yields an empty map, so callers need no type check.
        if (!(rawEntity instanceof TermiteTunnelerQueenEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = (float) (6.5);
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        // The sitting pose needs both a vehicle and the vehicle's shouldRiderSit().
        boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            // Example: headYaw 100 and vehicle body 0 wrap to 100 and clamp to 85, so bodyYaw is
            // 15. Since 85² = 7225 exceeds 2500 (|limit| > 50), bodyYaw becomes 15 + 17 = 32 and
            // netHeadYaw becomes 68.
            float headLimit = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - headLimit;
            if (headLimit * headLimit > 2500F)
                bodyYaw += headLimit * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                // Shifts the model opposite the bed direction by m_20236_(Pose.STANDING) minus
                // 0.1.
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animations run here only when GeckoRendererSources.hasEvaluatedIkPose reports false.
        // Otherwise the bones keep the pose they already have.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0F;
            float limbAmount = 0F;
            // Limb values stay zero when sitting or when m_6084_() is false. m_6162_() triples the
            // swing, and the amount is capped at 1.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_())
                    limbSwing *= 3f;
                if (limbAmount > 1f)
                    limbAmount = 1f;
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Uses the mean of |x| and |z| velocity. For example, (0.02, 0, 0.04) gives 0.03,
            // which must reach the threshold while limbAmount is nonzero.
            boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F) >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
            AnimationState<TermiteTunnelerQueenEntity> state =
                    new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }
        // Applied after the rotations and before any frame is read, so every recorded frame
        // includes the 0.01 lift.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Frames are offset by the position interpolated between the previous and current tick.
        // The stack itself starts at the model origin.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // A non-finite model frame is left out rather than stored.
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Limits the walk to the bones in the requested set's hierarchy. The 1024 cap also bounds
        // the result size.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Walks depth first, pushing one stack level per bone. Recursion stops at depth 128, at 1024
     * entries, or at a bone outside a non-null selected set. A null requested set records every
     * visited bone.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
            return;
        stack.m_85836_();
        try {
            // Applies translate, pivot, rotate and scale in that order, so the recorded frame sits
            // at the bone pivot with the bone's rotation and scale.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // Each axis is a transformed unit vector minus the transformed origin, so it keeps
                // scale. Under the 6.5 stack scale, an unscaled bone gets axes of length 6.5.
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Leaves pivot space before the children, so each child starts from this bone's
            // transform, not its pivot offset.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            // Popping in finally keeps the push and pop balanced even if a transform throws.
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, TermiteTunnelerQueenEntity entity, BakedGeoModel model, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // The previous values are saved so a nested draw can restore them in the finally block.
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        this.useShaderBoneCache = !reRender && type != null
                && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // A re-render passes null. The returned entity is handed back to restoreDraw even on
        // failure.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            if (!reRender
                    && AnimatedWorldMesh.available()
                    && type != null
                    && this.geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh =
                        AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null)
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial,
                    light, overlay, red, green, blue, alpha);
            // Submitted after super, so every bone has been sampled through renderCubesOfBone
            // first. buffers must be a MultiBufferSource.BufferSource here.
            if (this.gpuCapture != null)
                this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
        } finally {
            this.gpuCapture = previous;
            this.useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices,
            int light, int overlay, float red, float green, float blue, float alpha) {
        // During a capture no vertices are written; only the bone's current matrix is sampled.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
            return;
        }
        // Falls through to GeckoLib whenever CubeGeometrySupport.renderBone returns false.
        if (this.useShaderBoneCache
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (!(raw instanceof TermiteTunnelerQueenEntity entity))
            return new double[3];
        double scale = (double) (6.5);
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // Scales the model bounds by the same 6.5 on every axis.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        // Restored in finally, so nested passes return to the outer mask even if draw throws.
        ResourceLocation before = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
        // Under a mask, a cube that GlowMaskSupport marks not visible is skipped entirely.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        // A true result means CubeGeometrySupport already drew the cube; otherwise GeckoLib draws
        // it.
        if (CubeGeometrySupport.render(cube, stack, buffer, light, overlay, red, green, blue, alpha))
            return;
        super.renderCube(stack, cube, buffer, light, overlay, red, green, blue, alpha);
    }
}
