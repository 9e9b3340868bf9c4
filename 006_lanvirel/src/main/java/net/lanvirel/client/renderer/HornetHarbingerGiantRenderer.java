/*
 * Draws a GeckoLib entity at a fixed 2.6 scale and also gives other code per-bone world frames and
 * default bounds for it. geckoRendererBones rebuilds the pose the renderer would use: scale,
 * riding yaw, sleep offset and rotations, plus an animation update unless an IK pose has already
 * been evaluated. It then walks the bone tree, recording each requested bone's position and axes
 * offset by the entity's interpolated position. actuallyRender sets per-draw state (a GPU mesh
 * capture, a shader bone cache flag and ground support) that renderCubesOfBone reads, and restores
 * the earlier values afterwards. geckoGlowPass sets a glow mask for one draw, which turns off the
 * capture and the shader cache and filters cubes in renderCube.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Set;

import net.lanvirel.entity.HornetHarbingerGiantEntity;
import net.lanvirel.entity.model.HornetHarbingerGiantModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class HornetHarbingerGiantRenderer extends GeoEntityRenderer<HornetHarbingerGiantEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
     * samples bones into it and emits no vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Chosen for each draw in actuallyRender; when true, renderCubesOfBone first offers each bone
     * to CubeGeometrySupport.renderBone.
     */
    private boolean useShaderBoneCache;
    /**
     * Set only while geckoGlowPass runs; non-null blocks the GPU capture and the shader cache, and
     * makes renderCube skip cubes that GlowMaskSupport reports as not visible.
     */
    private ResourceLocation geckoGlowMask;

    public HornetHarbingerGiantRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new HornetHarbingerGiantModel());
        this.f_114477_ = 0.3F;
    }

    @Override
    public RenderType getRenderType(HornetHarbingerGiantEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        } else {
            return RenderType.m_110473_(this.m_5478_(animatable));
        }
    }

    @Override
    public void preRender(PoseStack poseStack, HornetHarbingerGiantEntity entity, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The same 2.6 is used in geckoRendererBones and geckoRendererDefaultBounds, so bone
        // frames and bounds match the drawn size.
        float modelScale = 2.6F;
        this.scaleHeight = modelScale;
        this.scaleWidth = modelScale;
        float previewScale = entity.geckoPreviewScale();
        // Applied only on the first pass, so the factor is not added again on re-renders; a factor
        // of 1.0 needs no scaling.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(HornetHarbingerGiantEntity entityLivingBaseIn) {
        // Zero means applyRotations adds no extra tilt while the entity dies.
        return 0.0F;
    }

    @Override
    public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity,
            float partialTick) {
        // Any other entity type gets an empty map.
        if (!(rawEntity instanceof HornetHarbingerGiantEntity entity)) {
            return java.util.Map.of();
        }
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // A fresh stack starts at identity, so bone positions come out relative to the model
        // origin and are shifted by the entity position later.
        PoseStack stack = new PoseStack();
        float modelScale = 2.6F;
        if (!Float.isFinite(modelScale)) {
            return java.util.Map.of();
        }
        stack.m_85841_(modelScale, modelScale, modelScale);
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding a living vehicle, the body follows the vehicle's yaw and the head stays
        // within 85 degrees of it. Past 50 degrees (2500 = 50²) the body turns a further fifth of
        // the offset. Example: head 100, vehicle 0, clamped 85, body 15, then 15 + 17 = 32, so
        // netHeadYaw is 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) {
                bodyYaw += clamped * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            // A sleeping entity is shifted against the bed direction's x and z steps by the
            // STANDING m_20236_ value minus 0.1.
            if (bed != null) {
                float offset = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }
        // Age plus partial tick is the animation time; bodyYaw already holds any riding
        // correction.
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animations run here only when no IK pose was evaluated for the entity; otherwise the
        // bones are read as they stand.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                // Swing is tripled when m_6162_ is true; amount is capped at 1.
                if (entity.m_6162_()) {
                    limbSwing *= 3.0F;
                }
                if (limbAmount > 1.0F) {
                    limbAmount = 1.0F;
                }
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
            // Moving needs the mean of absolute x and z velocity to reach the threshold and a
            // non-zero limb amount; velocity (0.1, 0, 0.05) gives 0.075.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F
                    >= this.getMotionAnimThreshold(entity)
                    && limbAmount != 0.0F;
            software.bernie.geckolib.core.animation.AnimationState<HornetHarbingerGiantEntity> state =
                    new software.bernie.geckolib.core.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // Extra data is added before handleAnimations so the controllers can read it during
            // this update.
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }

        // Lifts the model by 0.01 before frames are taken.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Frames are placed at the position interpolated between the previous and current tick.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // Stored only when finite, under MODEL_FRAME, so non-finite values never reach callers.
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // The selected set limits the walk to the bones in the hierarchy of the requested names.
        Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName,
                software.bernie.geckolib.cache.object.GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // At most 1024 entries are collected in total.
            if (result.size() >= 1024) {
                break;
            }
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Map.copyOf returns an unmodifiable map.
        return java.util.Map.copyOf(result);
    }

    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            java.util.Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        // Stops at 1024 entries or below depth 128, and skips bones outside the selected set; a
        // null set allows every bone.
        if (result.size() >= 1024 || depth > 128
                || selected != null && !selected.contains(bone)) {
            return;
        }
        // Push and pop in finally keep the shared stack balanced even if a step throws.
        stack.m_85836_();
        try {
            // Translate, pivot, rotate and scale follow GeckoLib's own bone order, so frames match
            // the drawn bones.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // A null requested set records every visited bone.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // Axes are the images of unit vectors minus the origin, so they carry rotation and
                // scale but no translation. The model scale alone gives an x axis of (2.6, 0, 0).
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) {
                    result.put(bone.getName(), frame);
                }
            }
            // Moves back from the pivot before the children, so each child starts from its
            // parent's frame.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) {
                    break;
                }
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, HornetHarbingerGiantEntity entity, BakedGeoModel model,
                               RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
                               float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // Saving the earlier values lets the finally block restore them for nested or re-entrant
        // draws.
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        // Shader cache only on a first pass with a render type, no glow mask, and Iris entity
        // buffers in use.
        this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        net.minecraft.world.entity.Entity ground =
                AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh =
                        AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null) {
                    // The flag records whether the type equals the m_110473_ type for this
                    // texture.
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
                }
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red,
                    green, blue, alpha);
            // Submitted after super so every bone has been sampled first.
            if (this.gpuCapture != null) {
                this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue,
                        alpha);
            }
        } finally {
            this.gpuCapture = previous;
            this.useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
                                  float red, float green, float blue, float alpha) {
        // An active capture takes priority over both other paths.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
            return;
        }
        // Falls through to GeckoLib's drawing when renderBone returns false.
        if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(
                bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
        if (!(raw instanceof HornetHarbingerGiantEntity entity)) {
            // Other entity types get three zeros.
            return new double[3];
        }
        double modelScale = 2.6;
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // Baked model bounds scaled by 2.6 on each axis.
        return ModelBoundsSupport.scaled(
                ModelBoundsSupport.model(model), modelScale, modelScale, modelScale);
    }

    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        // The earlier mask comes back in finally, so nested passes and exceptions leave it
        // unchanged.
        ResourceLocation before = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay,
                           float red, float green, float blue, float alpha) {
        // During a glow pass only cubes visible in the mask are drawn.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube,
                this.geckoGlowMask)) {
            return;
        }
        // GeckoLib draws the cube only when CubeGeometrySupport.render returns false.
        if (CubeGeometrySupport.render(
                cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
