package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Set;

import javax.annotation.Nullable;

import net.lanvirel.entity.WaspNemesisEntity;
import net.lanvirel.entity.model.WaspNemesisModel;
import net.lanvirel.procedures.WaspNemesisEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class WaspNemesisRenderer extends GeoEntityRenderer<WaspNemesisEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    private AnimatedWorldMesh.Capture gpuCapture;

    private ResourceLocation geckoGlowMask;

    public WaspNemesisRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new WaspNemesisModel());
        this.shadowRadius = 2.3f;
    }

    @Override
    public RenderType getRenderType(WaspNemesisEntity animatable, ResourceLocation texture,
            @Nullable MultiBufferSource bufferSource, float partialTick) {
        if (animatable.isInvisible()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.entityTranslucent(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, WaspNemesisEntity entity, BakedGeoModel model,
            @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        Level world = entity.level();
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        float scale = (float) WaspNemesisEntityVisualScaleProcedure.execute(entity);
        // Both fields are read by the GeckoLib pre-render as a uniform scale, so a value of 2
        // doubles height and width.
        scaleHeight = scale;
        scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // The preview scale is applied only on the first pass; re-render passes reuse the already
        // scaled stack and would compound it.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.scale(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay,
                red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(WaspNemesisEntity entityLivingBaseIn) {
        // A dying wasp is not tilted onto its side.
        return 0f;
    }

    @Override
    public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof WaspNemesisEntity entity)) {
            return java.util.Map.of();
        }
        // This rebuilds the entity's render transform off-screen to report bone positions and axes
        // in world space, without drawing anything.
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float scale = (float) WaspNemesisEntityVisualScaleProcedure.execute(entity);
        // A NaN or infinite scale yields an empty map rather than non-finite frames.
        if (!Float.isFinite(scale)) {
            return java.util.Map.of();
        }
        stack.scale(scale, scale, scale);
        boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null && entity.getVehicle().shouldRiderSit());
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.getVehicle() instanceof LivingEntity livingEntity) {
            bodyYaw = Mth.rotLerp(partialTick, livingEntity.yBodyRotO, livingEntity.yBodyRot);
            // The head may turn at most 85 degrees from the vehicle's body. Past 50 degrees (2500
            // is 50 squared) the body follows by a fifth of the difference. For a head at 100 and
            // a vehicle at 0: the limit is 85, the body becomes 15 + 17 = 32, and the net head yaw
            // is 68.
            float limitedHeadYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - limitedHeadYaw;
            if (limitedHeadYaw * limitedHeadYaw > 2500.0F) {
                bodyYaw += limitedHeadYaw * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bedDirection = entity.getBedOrientation();
            if (bedDirection != null) {
                // A sleeping body is shifted back along the bed direction by its standing eye
                // height less 0.1.
                float eyeHeight = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bedDirection.getStepX() * eyeHeight, 0.0F,
                        -bedDirection.getStepZ() * eyeHeight);
            }
        }
        applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick);
        float limbSwing = 0.0F;
        float limbSwingAmount = 0.0F;
        // There is no limb swing while sitting or dead. Babies swing three times as fast, and the
        // amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbSwingAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby()) {
                limbSwing *= 3.0F;
            }
            limbSwingAmount = Math.min(1.0F, limbSwingAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
        // Moving means the mean of |vx| and |vz| reaches the threshold and the limbs are swinging.
        boolean isMoving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= getMotionAnimThreshold(entity)
                && limbSwingAmount != 0.0F;
        software.bernie.geckolib.core.animation.AnimationState<WaspNemesisEntity> animationState = new software.bernie.geckolib.core.animation.AnimationState<>(
                entity, limbSwing, limbSwingAmount, partialTick, isMoving);
        animationState.setData(DataTickets.TICK, entity.getTick(entity));
        animationState.setData(DataTickets.ENTITY, entity);
        animationState.setData(DataTickets.ENTITY_MODEL_DATA,
                new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
        // Animations must run before the walk so the bones hold this frame's pose.
        getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState);
        // This is the same 0.01 lift the draw path applies, so frames line up with the drawn
        // model.
        stack.translate(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> offsets = new LinkedHashMap<>();
        net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) {
            offsets.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // The walk is limited to branches that lead to a requested bone.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone bone : sourceModel.topLevelBones()) {
            // At most 1024 bone frames are collected
            if (offsets.size() >= 1024) {
                break;
            }
            geckoRendererWalk(stack, bone, origin, offsets, 0, requested, selected);
        }
        // The returned map is unmodifiable.
        return java.util.Map.copyOf(offsets);
    }

    /**
     * The walk stops at depth 128 or 1024 frames. pushPose and popPose sit in try/finally, so the
     * stack stays balanced even if a transform throws.
     */
    private static void geckoRendererWalk(
            PoseStack stack,
            GeoBone bone,
            net.minecraft.world.phys.Vec3 origin,
            java.util.Map<String, GeckoRendererBoneFrame> offsets,
            int depth,
            Set<String> requested,
            Set<?> selected) {
        if (offsets.size() >= 1024 || depth > 128) {
            return;
        }
        // A bone outside the selected hierarchy skips its whole subtree.
        if (selected != null && !selected.contains(bone)) {
            return;
        }
        stack.pushPose();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // Only requested bones are recorded, but children are still walked. A null set records
            // every bone.
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f matrix = stack.last().pose();
                org.joml.Vector3f locatorPosition = matrix.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f locatorX = matrix.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
                org.joml.Vector3f locatorY = matrix.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
                org.joml.Vector3f locatorZ = matrix.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
                // The axes are the transformed unit vectors minus the bone origin, so they carry
                // the bone's scale: a scale of 2 gives axes of length 2.
                GeckoRendererBoneFrame rendererBone = new GeckoRendererBoneFrame(
                        origin.add(locatorPosition.x, locatorPosition.y, locatorPosition.z),
                        new net.minecraft.world.phys.Vec3(
                                locatorX.x - locatorPosition.x,
                                locatorX.y - locatorPosition.y,
                                locatorX.z - locatorPosition.z),
                        new net.minecraft.world.phys.Vec3(
                                locatorY.x - locatorPosition.x,
                                locatorY.y - locatorPosition.y,
                                locatorY.z - locatorPosition.z),
                        new net.minecraft.world.phys.Vec3(
                                locatorZ.x - locatorPosition.x,
                                locatorZ.y - locatorPosition.y,
                                locatorZ.z - locatorPosition.z));
                if (rendererBone.finite()) {
                    offsets.put(bone.getName(), rendererBone);
                }
            }
            // The pivot offset is undone before the children, whose own transforms are relative to
            // this bone.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (offsets.size() >= 1024) {
                    break;
                }
                geckoRendererWalk(stack, child, origin, offsets, depth + 1, requested, selected);
            }
        } finally {
            stack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack poseStack, WaspNemesisEntity animatable, BakedGeoModel model,
            @Nullable RenderType renderType, MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green,
            float blue, float alpha) {
        // The capture is saved, cleared and restored in finally, so a nested or re-rendered call
        // neither inherits nor overwrites the outer call's capture. It is only created on the
        // first pass, with a non-null render type, when a mesh is selected.
        AnimatedWorldMesh.Capture previousCapture = gpuCapture;
        gpuCapture = null;
        try {
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
                ResourceLocation texture = getTextureLocation(animatable);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
                        model, animatable, renderType, texture, bufferSource, alpha);
                if (mesh != null) {
                    gpuCapture = new AnimatedWorldMesh.Capture(
                            mesh, renderType == RenderType.entityTranslucent(texture));
                }
            }
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            if (gpuCapture != null) {
                // While a capture exists, the buffer source must be a
                // MultiBufferSource.BufferSource for this cast to succeed.
                gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight,
                        packedOverlay, red, green, blue, alpha);
            }
        } finally {
            gpuCapture = previousCapture;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
            int packedOverlay,
            float red, float green, float blue, float alpha) {
        // During a capture, bones are only sampled for the captured mesh and no vertices are
        // written here; the mesh is drawn afterwards by submit.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, poseStack);
            return;
        }
        // This path is skipped during a glow pass, so drawing falls through to renderCube, where
        // the mask filter runs per cube.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport
                .renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        if (!(rawEntity instanceof WaspNemesisEntity entity)) {
            // Entities other than the wasp get zero-size bounds.
            return new double[3];
        }
        double scale = WaspNemesisEntityVisualScaleProcedure.execute(entity);
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * The mask is set only while draw runs and the previous mask is restored even if draw throws,
     * so glow passes can nest.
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
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        // During a glow pass, cubes the mask marks as not visible are dropped.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
            return;
        }
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green,
                blue, alpha)) {
            return;
        }
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
