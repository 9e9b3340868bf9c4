/*
 * Draws the small torment sphere entity through GeckoLib at a size taken from
 * SmallTormentSphereEntityVisualScaleProcedure, and gives other code per-bone world frames and
 * default bounds through the two source interfaces. geckoRendererBones rebuilds the model pose on
 * a private PoseStack by scaling, orienting and, when needed, animating the baked model, then
 * walks the bone tree and records each bone's origin and axis vectors. During drawing,
 * actuallyRender sets per-draw state (gpuCapture, useShaderBoneCache) that renderCubesOfBone reads
 * to pick GPU mesh sampling, a shader bone cache or plain cube output. A non-null geckoGlowMask,
 * set only by geckoGlowPass, turns both alternative paths off when actuallyRender starts, and
 * renderCube then filters cubes by it. Every field is saved and restored in finally blocks, so
 * nested draws leave the outer values intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SmallTormentSphereEntity;
import net.lanvirel.entity.layer.SmallTormentSphereLayer;
import net.lanvirel.entity.model.SmallTormentSphereModel;
import net.lanvirel.procedures.SmallTormentSphereEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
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

public class SmallTormentSphereRenderer extends GeoEntityRenderer<SmallTormentSphereEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only during a first-pass draw for which AnimatedWorldMesh selected a mesh; while
     * set, bones are sampled into it instead of being emitted as vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only during a draw that is not a re-render, has a render type and no glow mask, and
     * runs while AnimatedWorldMesh.usesIrisEntityBuffers holds.
     */
    private boolean useShaderBoneCache;
    /**
     * Null means cubes are not filtered by any mask.
     */
    private ResourceLocation geckoGlowMask;

    public SmallTormentSphereRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SmallTormentSphereModel());
        this.f_114477_ = 0f;
        addRenderLayer(new SmallTormentSphereLayer(this));
    }

    @Override
    public RenderType getRenderType(SmallTormentSphereEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ returns false, the type is built with RenderType.m_110458_ from the
        // entity's own texture via m_5478_, ignoring the texture argument; otherwise the
        // superclass decides.
        if (!animatable.m_20145_()) {
            return RenderType.m_110458_(this.m_5478_(animatable));
        }
        return super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    @Override
    public void preRender(PoseStack poseStack, SmallTormentSphereEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The same factor goes into scaleHeight and scaleWidth, so the superclass scales evenly on
        // all axes; the preview scale is multiplied on top only on the first pass, and not at
        // exactly 1.
        float f = (float) SmallTormentSphereEntityVisualScaleProcedure.execute(entity);
        this.scaleHeight = f;
        this.scaleWidth = f;
        float previewScale = entity.geckoPreviewScale();
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Other entity types get an empty map; the result is an immutable copy keyed by bone name
        // plus GeckoRendererSources.MODEL_FRAME.
        if (!(rawEntity instanceof SmallTormentSphereEntity entity))
            return Map.of();

        // A fresh PoseStack keeps this pose computation apart from any stack used for drawing.
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack matrixStack = new PoseStack();

        float f = (float) SmallTormentSphereEntityVisualScaleProcedure.execute(entity);
        // A NaN or infinite scale returns an empty map instead of producing unusable frames.
        if (!Float.isFinite(f))
            return Map.of();
        matrixStack.m_85841_(f, f, f);

        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;

        // While riding, body yaw comes from the vehicle and the head offset, after m_14177_, is
        // clamped to ±85. Example: head yaw 100 on a vehicle at 0 clamps to 85, body yaw becomes
        // 15, and because 85² = 7225 exceeds 2500 it gains 17 to reach 32, leaving a net head yaw
        // of 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity livingEntity) {
            bodyYaw = net.minecraft.util.Mth.m_14189_(partialTick, livingEntity.f_20884_, livingEntity.f_20883_);
            float clampedRidingHeadYaw = net.minecraft.util.Mth.m_14036_(net.minecraft.util.Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clampedRidingHeadYaw;
            if (clampedRidingHeadYaw * clampedRidingHeadYaw > 2500.0F)
                bodyYaw += clampedRidingHeadYaw * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // In the SLEEPING pose with a known bed direction, the stack shifts against that direction
        // by the standing eye height minus 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bedDirection = entity.m_21259_();
            if (bedDirection != null) {
                float eyeOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
                matrixStack.m_252880_(-bedDirection.m_122429_() * eyeOffset, 0.0F, -bedDirection.m_122431_() * eyeOffset);
            }
        }

        // Tick count plus partialTick serves as the age argument.
        applyRotations(entity, matrixStack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animation runs here only when no evaluated IK pose exists for this entity; otherwise the
        // bones keep whatever state they already hold.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwingAmount = 0.0F;
            float limbSwing = 0.0F;
            // The limb values stay zero while sitting or when m_6084_ is false, which also forces
            // isMoving to false.
            if (!shouldSit && entity.m_6084_()) {
                limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                // limbSwing is tripled when m_6162_ is true, and the amount is capped at 1.
                if (entity.m_6162_())
                    limbSwing *= 3.0F;
                if (limbSwingAmount > 1.0F)
                    limbSwingAmount = 1.0F;
            }
            float headPitch = net.minecraft.util.Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            float motionThreshold = getMotionAnimThreshold(entity);
            // Averages the absolute x and z velocity: (0.1, y, -0.05) gives 0.075, which counts as
            // moving if the threshold is at most 0.075 and limbSwingAmount is nonzero.
            boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= motionThreshold && limbSwingAmount != 0;

            AnimationState<SmallTormentSphereEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
            animationState.setData(DataTickets.TICK, entity.getTick(entity));
            animationState.setData(DataTickets.ENTITY, entity);
            // Head yaw and pitch are passed negated.
            animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // Extra state data is attached before handleAnimations so controllers can read it
            // while animating.
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
        }

        // The 0.01 lift comes after the rotations and before any frame is read, so every recorded
        // frame includes it.
        matrixStack.m_252880_(0.0F, 0.01F, 0.0F);
        Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
        // The interpolated world position; frame origins are offset by it, while axes stay
        // relative.
        Vec3 base = new Vec3(
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(matrixStack, base);
        if (modelFrame.finite())
            frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);

        // requested limits which bones get a frame; selectedBones limits which subtrees are
        // visited. A null value in either disables that limit in the walk.
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The cap of 1024 frames is checked here, at each child and on entry to the walk, so
            // the map never grows past it.
            if (frames.size() >= 1024)
                break;
            geckoRendererWalk(matrixStack, root, base, frames, 0, requested, selectedBones);
        }
        return Map.copyOf(frames);
    }

    /**
     * Depth-first walk that records a frame for each visited bone in requested; it returns at 1024
     * frames or beyond depth 128, and a bone missing from selectedBones is skipped together with
     * its children.
     */
    private static void geckoRendererWalk(
            PoseStack matrixStack, GeoBone bone, Vec3 base, Map<String, GeckoRendererBoneFrame> frames, int depth,
            Set<String> requested, Set<?> selectedBones) {
        if (frames.size() >= 1024 || depth > 128
                || selectedBones != null && !selectedBones.contains(bone))
            return;
        // The push is paired with the pop in finally, so the caller's stack is back in its prior
        // state even if a RenderUtils call throws.
        matrixStack.m_85836_();
        try {
            // Translation, pivot, rotation and scale are applied in this order, and the pivot is
            // undone only after the frame is read, so the recorded origin sits at the bone's
            // pivot.
            RenderUtils.translateMatrixToBone(matrixStack, bone);
            RenderUtils.translateToPivotPoint(matrixStack, bone);
            RenderUtils.rotateMatrixAroundBone(matrixStack, bone);
            RenderUtils.scaleMatrixForBone(matrixStack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f pose = matrixStack.m_85850_().m_252922_();
                // Axes are transformed unit points minus the origin, so they carry rotation and
                // scale but not translation.
                Vector3f origin = pose.transformPosition(new Vector3f());
                Vector3f xAxis = pose.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f yAxis = pose.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f zAxis = pose.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        base.m_82520_(origin.x, origin.y, origin.z),
                        new Vec3(xAxis.x - origin.x, xAxis.y - origin.y, xAxis.z - origin.z),
                        new Vec3(yAxis.x - origin.x, yAxis.y - origin.y, yAxis.z - origin.z),
                        new Vec3(zAxis.x - origin.x, zAxis.y - origin.y, zAxis.z - origin.z));
                if (frame.finite())
                    frames.put(bone.getName(), frame);
            }
            // Children build on this bone's transform, minus its pivot offset.
            RenderUtils.translateAwayFromPivotPoint(matrixStack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (frames.size() >= 1024)
                    break;
                geckoRendererWalk(matrixStack, child, base, frames, depth + 1, requested, selectedBones);
            }
        } finally {
            matrixStack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, SmallTormentSphereEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Outer values are kept so that a nested or re-entrant draw restores them in finally.
        AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-renders pass null; the returned marker is restored afterwards.
        Entity previousGroundMarker = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
        try {
        // The capture's flag records whether renderType equals RenderType.m_110473_ for the
        // entity's texture.
        if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
            ResourceLocation texture = this.m_5478_(animatable);
            AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
            if (mesh != null)
                this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
        }

        super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // Submission follows the superclass draw so every bone has been sampled first; on this
        // path bufferSource must be a MultiBufferSource.BufferSource, or the cast throws.
        if (this.gpuCapture != null)
            this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
                    red, green, blue, alpha);
        } finally {
            this.gpuCapture = previousCapture;
            this.useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(previousGroundMarker);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Priority is GPU capture sampling, then the shader bone cache when
        // CubeGeometrySupport.renderBone reports it handled the bone, then the superclass.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, poseStack);
            return;
        }
        if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
            return;
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        // Other entity types get three zeros; model bounds are scaled evenly by the procedure
        // value.
        if (!(rawEntity instanceof SmallTormentSphereEntity entity))
            return new double[3];
        double v = SmallTormentSphereEntityVisualScaleProcedure.execute(entity);
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), v, v, v);
    }

    /** Runs the given pass with cube rendering limited to cubes visible under the supplied glow mask. */
    public void geckoGlowPass(ResourceLocation mask, Runnable pass) {
        // Restoring the previous mask lets glow passes nest; a null mask means no filtering during
        // the pass.
        ResourceLocation previous = this.geckoGlowMask;
        try {
            this.geckoGlowMask = mask;
            pass.run();
        } finally {
            this.geckoGlowMask = previous;
        }
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Cubes hidden by the mask are skipped; CubeGeometrySupport.render returns true when it
        // has drawn the cube itself.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
            return;
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
