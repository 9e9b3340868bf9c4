/*
 * Renders the entropy conduit entity through GeckoLib at a fixed scale of 10, and also rebuilds
 * the same pose off-screen to report per-bone world frames and default model bounds. During a
 * draw, actuallyRender may route bone cubes into a GPU mesh capture or a shader bone cache instead
 * of the normal per-cube path. geckoGlowPass sets a mask texture that turns both GPU paths off and
 * filters cubes. The three state fields hold values only for the length of one draw or glow pass,
 * and finally blocks restore the earlier values, so nested calls keep their own settings.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.EntropyConduitEntity;
import net.lanvirel.entity.layer.EntropyConduitLayer;
import net.lanvirel.entity.model.EntropyConduitModel;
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

public class EntropyConduitRenderer
        extends GeoEntityRenderer<EntropyConduitEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside an actuallyRender call that found a mesh; while it is set,
     * renderCubesOfBone samples bone matrices into it and draws nothing.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only for a first pass that has a render type and no glow mask, while Iris entity
     * buffers are in use.
     */
    private boolean useShaderBoneCache;
    /**
     * Set only while geckoGlowPass runs its draw; while it is non-null, cubes are filtered by
     * GlowMaskSupport and no GPU path is chosen.
     */
    private ResourceLocation geckoGlowMask;

    public EntropyConduitRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new EntropyConduitModel());
        this.f_114477_ = 0.5F;
        this.addRenderLayer(new EntropyConduitLayer(this));
    }

    @Override
    public RenderType getRenderType(EntropyConduitEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ reports true, the superclass picks the type; otherwise the type is built
        // by m_110458_ from the entity's texture.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110458_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, EntropyConduitEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Both scale fields are set on every call, before super.preRender runs.
        float scale = 10;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // Only a first pass applies the preview scale to the pose stack; re-render calls skip it,
        // and a factor of exactly 1 is skipped because it would change nothing.
        if (!isReRender && previewScale != 1f)
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(EntropyConduitEntity entityLivingBaseIn) {
        // A maximum of 0 keeps the body from tipping over during death.
        return 0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof EntropyConduitEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 10.0F;
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        // Sitting needs both a vehicle and that vehicle's shouldRiderSit.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // While seated on a living vehicle, body yaw comes from the vehicle, and the head offset
        // is reworked through m_14177_ and m_14036_ with bounds of -85 and 85. Comparing the
        // square with 2500 tests whether the offset is larger than 50 in magnitude; for example,
        // an offset of 60 gives 3600, so the body yaw grows by 12.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity with a bed direction is shifted against that direction's x and z by
        // m_20236_(STANDING) minus 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animation runs here only when GeckoRendererSources reports no evaluated IK pose, so an
        // entity whose pose is already evaluated is not animated a second time.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            // Limb values stay zero when the entity sits or m_6084_ is false; limbAmount is capped
            // at 1 and limbSwing is tripled when m_6162_ holds.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_())
                    limbSwing *= 3.0F;
                limbAmount = Math.min(1.0F, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Moving means the mean of the absolute x and z velocity reaches the threshold, for
            // example (0.03 + 0.01) / 2 = 0.02, and limbAmount is also nonzero.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this
                    .getMotionAnimThreshold(entity)
                    && limbAmount != 0.0F;
            AnimationState<EntropyConduitEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick,
                    moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            // Head yaw and pitch are passed negated.
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // Extra state data is added before handleAnimations so that the controllers can read
            // it during the same evaluation.
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }
        // The small lift is applied after animation but before the model frame is taken, so every
        // frame includes it.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Bone positions are offsets from this interpolated entity position.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // When selected is non-null, the walk drops any bone outside it, along with that bone's
        // children.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // The result is returned as an unmodifiable copy.
        return Map.copyOf(result);
    }

    /**
     * Walks depth first and stops past a depth of 128 or once 1024 frames are stored. Each bone
     * pushes the stack, and the pop sits in finally, so the stack stays balanced even on an early
     * return or an exception.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024
                || depth > 128
                || selected != null && !selected.contains(bone))
            return;
        stack.m_85836_();
        try {
            // The bone transforms are applied in the same order GeckoLib uses when it draws, so
            // the frames match the drawn model.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // A null requested set records every bone that is visited.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // The position is the transformed origin, and each axis is the transformed unit
                // vector minus that position, so the axes carry rotation and scale without being
                // normalized; with scale 10 and no rotation, the x axis is (10, 0, 0).
                Vector3f p = m
                        .transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Undoing the pivot before recursing leaves children to build on the same matrix that
            // drawing gives them.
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
    public void actuallyRender(PoseStack stack, EntropyConduitEntity entity, BakedGeoModel model, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
            float red, float green, float blue, float alpha) {
        AnimatedWorldMesh.Capture previous = gpuCapture;
        // Cleared before selection so that a capture from an outer call is never reused here.
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // A re-render passes null; the returned entity goes back to restoreDraw.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // AnimatedWorldMesh.select may return null, in which case drawing falls through to the
            // normal cube paths.
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red,
                    green, blue, alpha);
            // The capture is filled while super.actuallyRender walks the bones, so it can only be
            // submitted afterwards; the cast requires buffers to be a BufferSource whenever a
            // capture exists.
            if (gpuCapture != null) {
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue,
                        alpha);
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
        if (useShaderBoneCache
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (raw instanceof EntropyConduitEntity entity) {
            double scale = 10.0;
            BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
        }
        return new double[3];
    }

    /**
     * The mask lasts only while draw runs and is restored even if draw throws, so nested glow
     * passes get back their outer mask.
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
        // In a glow pass, cubes that GlowMaskSupport reports as not visible are skipped; otherwise
        // CubeGeometrySupport.render may draw the cube, and GeckoLib draws it only when that call
        // returns false.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
