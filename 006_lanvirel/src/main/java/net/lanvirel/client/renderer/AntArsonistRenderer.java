/*
 * Draws the ant arsonist entity through GeckoLib and can also rebuild its posed skeleton without
 * drawing, returning a world-space frame for each requested bone plus its default model bounds.
 * Rendering scales the model by the value from BloodWormEntityVisualScaleProcedure, replaces the
 * body yaw with the entity's sampled visual yaw, and picks one of three bone paths. Those paths
 * are a GPU mesh capture, a shader bone cache, or GeckoLib's own cube drawing. The per-draw state
 * in gpuCapture, useShaderBoneCache and geckoGlowMask is saved and restored around each call, so
 * nested or re-render passes leave it as it was. A glow pass sets a texture mask that turns off
 * the GPU and shader paths and hides cubes the mask rejects.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.AntArsonistEntity;
import net.lanvirel.entity.layer.AntArsonistLayer;
import net.lanvirel.entity.model.AntArsonistModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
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

public class AntArsonistRenderer extends GeoEntityRenderer<AntArsonistEntity>
implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Set only while a primary draw has a selected mesh; while non-null, renderCubesOfBone samples
     * bone transforms into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only for the current primary draw when Iris entity buffers are in use and no glow mask
     * is active.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only inside geckoGlowPass; it disables both GPU paths and filters cubes in
     * renderCube.
     */
    private ResourceLocation geckoGlowMask;

    public AntArsonistRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new AntArsonistModel());
        this.f_114477_ = 0;
        this.addRenderLayer(new AntArsonistLayer(this));
    }

    @Override
    public RenderType getRenderType(AntArsonistEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ is true the parent's render type is kept; otherwise a type is built from
        // this renderer's texture for the entity.
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.m_110458_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, AntArsonistEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        entity.m_9236_();
        entity.m_20185_();
        entity.m_20186_();
        entity.m_20189_();

        // The same procedure value drives the draw, geckoRendererBones and
        // geckoRendererDefaultBounds, so all three stay at one scale.
        float scale = (float)BloodWormEntityVisualScaleProcedure.execute(entity);
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // The preview scale is applied only on the non-re-render pass, and a value of exactly 1 is
        // skipped because it would change nothing.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(AntArsonistEntity entity) {
        // Returning 0 turns off GeckoLib's death rotation, so a dying entity keeps its
        // orientation.
        return 0;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof AntArsonistEntity entity)) return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel()
                                       .getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        entity.m_9236_();
        entity.m_20185_();
        entity.m_20186_();
        entity.m_20189_();
        float visualScale = (float)BloodWormEntityVisualScaleProcedure.execute(entity);
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);

        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null &&
            entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // While riding a living vehicle the body follows the vehicle. The head-to-body difference,
        // after m_14177_, is clamped to ±85. For example headYaw 100 over body 0 clamps to 85,
        // giving body 15; since 85² = 7225 > 2500 the body gains 17, ending at 32 with netHeadYaw
        // 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0f, 85.0f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0f) bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
                // A sleeping entity is shifted against its bed direction by the standing value
                // minus 0.1, and only when a bed direction exists.
                stack.m_252880_(-bed.m_122429_() * offset, 0.0f, -bed.m_122431_() * offset);
            }
        }
        // This goes through the overridden applyRotations, so the frames use the same visual yaw
        // as the draw.
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

        // Animations are run here only when no IK pose has been evaluated; otherwise the bones are
        // read in their current state.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0f;
            float limbAmount = 0.0f;
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                // When m_6162_ is true the swing runs three times faster, and the amount is capped
                // at 1.
                if (entity.m_6162_()) limbSwing *= 3.0f;
                limbAmount = Math.min(1.0f, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Moving means the mean of the absolute horizontal velocity components reaches the
            // motion threshold and the limb amount is non-zero. For example x 0.02 and z -0.04
            // average 0.03.
            boolean moving = ((float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0f) >=
                this.getMotionAnimThreshold(entity) && limbAmount != 0.0f;
            AnimationState<AntArsonistEntity> state = new AnimationState<>(entity, limbSwing, limbAmount,
                partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity),
                state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }

        stack.m_252880_(0.0f, 0.01f, 0.0f);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Bone positions are offsets in stack space added to this partialTick-interpolated entity
        // position.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
            Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
            Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        // The model's root frame is stored under MODEL_FRAME only when all of its values are
        // finite.
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Only bones in the selected hierarchy are visited, and the walk stops once 1024 frames
        // are collected.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Visits bones depth-first with the same transform order GeckoLib uses for drawing. It stops
     * at 1024 entries or a depth above 128, and a null selected set allows every bone.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 ||
            (selected != null && !selected.contains(bone))) return;
        // Push and pop are paired through finally, so a bone's transform never leaks into its
        // siblings even if a step throws.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // A null requested set records every visited bone. Unrequested bones are still
            // transformed so their children get the right matrices.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                Vector3f p = m.transformPosition(new Vector3f());
                // Each axis is the transformed unit vector minus the origin, so it carries both
                // rotation and scale. A bone scaled by 2 gives axes of length 2.
                Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
                Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
                Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
                    new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                    new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }

            // The pivot offset is undone before descending, matching how children are positioned
            // during drawing.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    private float ultimateVisualYaw(AntArsonistEntity entity, float partialTick, float vanillaYaw) {
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(AntArsonistEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
        // Every caller, including geckoRendererBones, gets the entity's sampled visual yaw in
        // place of the given body yaw.
        super.applyRotations(entity, stack, age, this.ultimateVisualYaw(
            entity, partialTick, bodyYaw), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack stack, AntArsonistEntity entity, BakedGeoModel model, RenderType type,
                               MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partialTick,
                               int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        // The shader cache is chosen only on a primary pass with a render type, no glow mask and
        // Iris entity buffers.
        this.useShaderBoneCache =
            !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Ground support is entered with null on re-renders; its returned value is handed back in
        // finally.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
        if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
            ResourceLocation texture = this.m_5478_(entity);
            AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
            // The capture exists only if a mesh is selected. The flag records whether the type
            // equals the m_110473_ type for this texture.
            if (mesh != null) this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
        }
        super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partialTick,
            packedLight, packedOverlay, red, green, blue, alpha);
        if (this.gpuCapture != null) {
            // This cast requires the buffer source passed in to be a
            // MultiBufferSource.BufferSource whenever a capture was made.
            this.gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, packedLight,
                packedOverlay, red, green, blue, alpha);
        }
        } finally {
            // Restoring the earlier values keeps nested draws from clearing the state of an outer
            // one.
            this.gpuCapture = previous;
            this.useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light,
                              int overlay, float red, float green, float blue, float alpha) {
        // With a capture active, the bone's current matrix is sampled and no vertices are written
        // here.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
        } else if (this.useShaderBoneCache &&
            CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
            return;
        } else {
            super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
        }
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Non-ant entities get a zeroed three-element array.
        if (!(raw instanceof AntArsonistEntity entity)) return new double[3];
        entity.m_9236_();
        entity.m_20185_();
        entity.m_20186_();
        entity.m_20189_();
        double scale = BloodWormEntityVisualScaleProcedure.execute(entity);
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // Bounds are the baked model's extent scaled uniformly by the same visual scale as
        // rendering.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * Runs draw with the given mask active and restores the prior mask afterwards, even if draw
     * throws, so nested glow passes unwind correctly.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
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
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
            // Cubes hidden by the current glow mask are skipped in this pass.
            return;
        }
        // A true result means the support class emitted this cube itself; false falls back to
        // GeckoLib.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
