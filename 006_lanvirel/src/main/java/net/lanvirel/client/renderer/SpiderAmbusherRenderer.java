/*
 * Draws the spider ambusher through GeckoLib at a fixed 4x scale. It also gives other code the
 * model's animated bones as world-space frames and the model's bounds. geckoRendererBones rebuilds
 * the render-time pose on a fresh PoseStack and runs the animations unless an IK pose already
 * exists. It then walks the bone tree, recording a position and three axis vectors for each
 * requested bone. During a draw, actuallyRender can send bones to a GPU mesh capture or a shader
 * bone cache instead of drawing each cube, and geckoGlowPass limits cube drawing to a glow mask;
 * each call saves and restores these fields, so nested draws keep their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderAmbusherEntity;
import net.lanvirel.entity.layer.SpiderAmbusherLayer;
import net.lanvirel.entity.model.SpiderAmbusherModel;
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

public class SpiderAmbusherRenderer extends GeoEntityRenderer<SpiderAmbusherEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender, when a mesh was selected; while set, renderCubesOfBone
     * samples bones into it instead of drawing them.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Recomputed for each top-level draw and restored afterwards; it is only true when this is not
     * a re-render, a render type exists, no glow mask is active and
     * AnimatedWorldMesh.usesIrisEntityBuffers() holds.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only while geckoGlowPass runs its draw; it turns off mesh capture and the shader
     * cache and filters cubes in renderCube.
     */
    private ResourceLocation geckoGlowMask;

    /**
     * Passes the SpiderAmbusherModel to GeckoLib, sets the inherited f_114477_ to 1 and adds
     * SpiderAmbusherLayer as an extra render layer.
     */
    public SpiderAmbusherRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SpiderAmbusherModel());
        this.f_114477_ = 1.0f;
        this.addRenderLayer(new SpiderAmbusherLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderAmbusherEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_() is true, GeckoLib's default type is used; otherwise m_110473_ is built
        // from this renderer's texture. actuallyRender compares against that second type when it
        // builds a capture.
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        } else {
            return RenderType.m_110473_(this.m_5478_(animatable));
        }
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderAmbusherEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        // The same 4.0 is used in geckoRendererBones and geckoRendererDefaultBounds, so bone
        // frames and bounds match the drawn size.
        float scale = 4.0f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;

        float previewScale = entity.geckoPreviewScale();
        // The preview scale goes onto the pose stack only on the first pass, not on re-render
        // passes.
        if (!isReRender && previewScale != 1.0f) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }

        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(SpiderAmbusherEntity entityLivingBaseIn) {
        // Returning 0 sets GeckoLib's death rotation to zero, so the body keeps its upright
        // orientation while dying.
        return 0;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Entities of other types get an empty map, not an exception.
        if (!(rawEntity instanceof SpiderAmbusherEntity entity)) return Map.of();

        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 4.0f;
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);

        // Redo the same pose work as GeoEntityRenderer.render so the captured bone frames
        // reflect this frame's animated bones.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;

        // When riding a living vehicle, the vehicle's body yaw is used and the head offset is
        // limited to ±85. For example, if m_14177_ returns 100, clamped is 85 and bodyYaw becomes
        // headYaw - 85. Since 85² = 7225 > 2500 (any offset beyond 50), bodyYaw gains 17 more,
        // leaving netHeadYaw = 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f)
                bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }

        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
                stack.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
            }
        }

        // Goes through this class's applyRotations override, so the captured frames use the same
        // ultimateVisualYaw as the drawn model.
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

        // With an evaluated IK pose, handleAnimations is skipped and the bones are read as they
        // stand.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            // Only run the model animations when no IK pose has been evaluated for this entity.
            float limbSwing = 0.0f;
            float limbAmount = 0.0f;
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_())
                    limbSwing *= 3f;
                // limbAmount is capped at 1 so the animation's movement amount stays at most 1.
                if (limbAmount > 1f)
                    limbAmount = 1f;
            }

            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Averages the absolute values of the velocity components f_82479_ and f_82481_. For
            // example, 0.1 and 0.05 give 0.075, which counts as moving only if it reaches
            // getMotionAnimThreshold and limbAmount is non-zero.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0f;
            AnimationState<SpiderAmbusherEntity> modelState = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            modelState.setData(DataTickets.TICK, entity.getTick(entity));
            modelState.setData(DataTickets.ENTITY, entity);
            modelState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // Extra state data must be added before handleAnimations so the animation controllers
            // can read it.
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), modelState::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), modelState);
        }

        stack.m_252880_(0f, 0.01f /*antizfight from render method*/, 0f);

        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The stack holds only model-local transforms; this position, computed with partialTick,
        // is added to each bone's point to give world coordinates.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // The model frame is left out when any component is not finite.
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // selected limits which bones the walk enters, and requested limits which entries it
        // records, so ancestors of a requested bone are still visited and transformed.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(),
                requested,
                GeoBone::getName,
                GeoBone::getChildBones);

        for (GeoBone root : sourceModel.topLevelBones()) {
            // Stops the walk once 1024 entries exist; the recursive walk checks the same limit.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Returns an unmodifiable copy, and Map.copyOf does not keep the LinkedHashMap's insertion
        // order.
        return Map.copyOf(result);
    }

    /**
     * Recursive depth-first walk: each bone stacks its own transforms on its parent's, records a
     * frame if requested, then visits its children. Recursion stops past depth 128 or at 1024
     * entries.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024) return;
        if (depth > 128) return;
        if (selected != null && !selected.contains(bone)) return;
        // Paired with m_85849_ in the finally block, so one bone's transforms do not carry over to
        // its siblings, even if a step throws.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                // The frame is read at the pivot point, after rotation and scale, so it shows the
                // bone's own orientation.
                Matrix4f m = stack.m_85850_().m_252922_();
                // Axes are the images of unit points minus the image of the origin. Under a
                // uniform scale of 4, the x axis comes out as (4, 0, 0), so axis lengths carry the
                // scale.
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
            // Done after the frame is read and before the children, following GeckoLib's render
            // order, so child bones start from the bone's unpivoted matrix.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    private float ultimateVisualYaw(SpiderAmbusherEntity entity, float partialTick, float vanillaYaw) {
        // Gives the entity's own visual yaw, computed from partialTick and the yaw applyRotations
        // received.
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(SpiderAmbusherEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderAmbusherEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // The old capture and flag are saved so that a nested actuallyRender, such as a layer's
        // re-render, can run, and the finally block restores them.
        var previousCapture = gpuCapture;
        gpuCapture = null;
        var previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-renders pass null, so only the main pass enters ground support; restoreDraw in
        // finally undoes it either way.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);

        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(entity);
                var mesh = AnimatedWorldMesh.select(
                        model,
                        entity,
                        type,
                        texture,
                        buffers,
                        alpha);
                // The capture's flag records whether the requested type equals m_110473_ of this
                // texture, the type getRenderType returns for the non-m_20145_ case.
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(
                            mesh,
                            type == RenderType.m_110473_(texture));
            }
            // While gpuCapture is set, GeckoLib's bone traversal stores bone poses through
            // renderCubesOfBone instead of writing vertices.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            // Submitting requires buffers to be a MultiBufferSource.BufferSource; any other
            // implementation makes the cast throw ClassCastException.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
        } finally {
            gpuCapture = previousCapture;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // Order of preference: GPU capture, then the shader bone cache if CubeGeometrySupport
        // reports it drew the bone, then GeckoLib's per-cube drawing.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get a zero-filled array of length 3.
        if (!(raw instanceof SpiderAmbusherEntity entity)) return new double[3];
        double scale = 4.0;
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * Sets the glow mask only while draw runs and restores the earlier value afterwards, even if
     * draw throws, so nested glow passes work.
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
        // During a glow pass, cubes that GlowMaskSupport marks as not visible for the mask are
        // skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        // If CubeGeometrySupport.render reports that it drew the cube, GeckoLib's default cube
        // drawing is skipped.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
