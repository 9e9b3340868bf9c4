/*
 * Renders an animated GeckoLib entity at a fixed 3.15 scale, and exposes per-bone world-space
 * frames and default bounds to other code. geckoRendererBones rebuilds the entity's pose on a
 * fresh PoseStack. It runs the animations unless an IK pose was already evaluated, then walks the
 * bone tree and records each bone's origin and axis vectors. While drawing, actuallyRender may set
 * up a GPU mesh capture or a shader bone cache flag, and renderCubesOfBone reads these to choose
 * how each bone is drawn. geckoGlowPass sets a glow mask for the length of a draw: renderCube uses
 * it to filter cubes, and it also turns off the capture and cache paths.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderObstructerEntity;
import net.lanvirel.entity.layer.SpiderObstructerLayer;
import net.lanvirel.entity.model.SpiderObstructerModel;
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

public class SpiderObstructerRenderer extends GeoEntityRenderer<SpiderObstructerEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside an actuallyRender call that chose a mesh; while set, renderCubesOfBone
     * samples bones into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only inside an actuallyRender call that is not a re-render, has a render type and no
     * glow mask, and runs while AnimatedWorldMesh reports Iris entity buffers in use.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only while geckoGlowPass runs draw; renderCube and actuallyRender both check it.
     */
    private ResourceLocation geckoGlowMask;

    public SpiderObstructerRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SpiderObstructerModel());
        this.f_114477_ = 0f;
        this.addRenderLayer(new SpiderObstructerLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderObstructerEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        } else {
            return RenderType.m_110458_(this.m_5478_(animatable));
        }
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderObstructerEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Set on every call so the parent always applies 3.15; geckoRendererBones and
        // geckoRendererDefaultBounds hard-code the same value, so all three must change together.
        this.scaleHeight = 3.15F;
        this.scaleWidth = 3.15F;
        float previewScale = entity.geckoPreviewScale();
        // A preview scale is applied only on the first pass, not on re-renders.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }

        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(SpiderObstructerEntity entityLivingBaseIn) {
        // Returning zero means the parent's death rotation turns the model by no angle.
        return 0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity type yields an empty map rather than an exception.
        if (!(rawEntity instanceof SpiderObstructerEntity entity)) {
            return Map.of();
        }

        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 3.15F;
        if (!Float.isFinite(visualScale)) {
            return Map.of();
        }
        stack.m_85841_(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // When seated on a living vehicle, body yaw comes from the vehicle and the head's relative
        // yaw is clamped to [-85, 85]; past 50 degrees (square above 2500) the body turns a
        // further fifth. Example: head 100, vehicle 0 gives clamped 85 and body 15, then plus 17
        // makes body 32 and net head yaw 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) {
                bodyYaw += clamped * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }

        // A sleeping entity with a bed direction is shifted against that direction by m_20236_ for
        // the standing pose, less 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }

        // Age plus partial tick is the time value passed to applyRotations.
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animations are advanced here only when no IK pose has already been evaluated for this
        // entity.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            // Limb values stay zero while seated or when m_6084_ is false; limbAmount is capped at
            // 1.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_())
                    limbSwing *= 3F;
                if (limbAmount > 1F)
                    limbAmount = 1F;
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Requires average horizontal speed at or above the motion threshold and a nonzero
            // limb amount, so a seated entity never counts as moving.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2
                    >= getMotionAnimThreshold(entity)
                    && limbAmount != 0;
            AnimationState<SpiderObstructerEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick,
                    moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }

        // Applied before any frame is read, so every recorded frame includes this 0.01 lift.
        stack.m_252880_(0.0F, 0.01F, 0.0F);

        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Interpolated world position; bone positions are added to it, so frames come out in world
        // coordinates.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // Frames with non-finite values are dropped rather than stored.
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Narrows the walk to the bone hierarchy for the requested names; the walk treats a null
        // selection as all bones.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The 1024-entry cap is checked before each root and each child, bounding the map
            // size.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Returns an unmodifiable copy; Map.copyOf does not keep the LinkedHashMap's insertion
        // order.
        return Map.copyOf(result);
    }

    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        // Stops past depth 128 and prunes a bone outside the selection together with all of its
        // children.
        if (result.size() >= 1024 || depth > 128
                || selected != null && !selected.contains(bone)) {
            return;
        }

        // The push and the pop in finally leave the caller's stack unchanged even if a transform
        // throws, so each sibling starts from its parent's matrix.
        stack.m_85836_();
        try {
            // Applies the bone's translation, pivot, rotation and scale, so the matrix sits at the
            // bone's posed pivot.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // A null requested set records every visited bone.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // The origin is the transformed zero point, and each axis is a transformed unit
                // vector minus that origin, so scale shows in axis length: with only a uniform
                // 3.15 scale, the x axis is (3.15, 0, 0).
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }

            // Undoes the pivot offset before the children, so they are placed relative to the bone
            // and not its pivot.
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
    public void actuallyRender(PoseStack stack, SpiderObstructerEntity entity, BakedGeoModel model, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Saves the outer capture and the cache flag, so a nested call leaves them intact when it
        // returns.
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-renders pass null; the returned value is given back to restoreDraw in finally.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // Capture is tried only on a first pass with a render type and no glow mask; the flag
            // records whether type equals RenderType.m_110473_ for the texture.
            if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null) {
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
                }
            }

            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red,
                    green, blue, alpha);
            // Submitted once after the parent has sampled every bone; buffers is cast to
            // BufferSource, so this path requires that type.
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
        // Three routes: sample into the capture, draw through CubeGeometrySupport.renderBone when
        // the cache flag is set and it returns true, or else use the parent's per-cube drawing.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
        } else if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red,
                green, blue, alpha)) {
            // bone already drawn through the shader bone cache
        } else {
            super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
        }
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (!(raw instanceof SpiderObstructerEntity)) {
            // Other entity types get three zero bounds.
            return new double[3];
        }

        SpiderObstructerEntity entity = (SpiderObstructerEntity) raw;
        double scale = 3.15D;
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // Uses the same 3.15 scale as rendering on every axis.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * The previous mask is restored in finally even if draw throws, so nested passes unwind
     * correctly.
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
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
            float green, float blue, float alpha) {
        // During a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
        // skipped entirely.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
            return;
        }
        // Falls back to the parent's cube drawing whenever CubeGeometrySupport.render returns
        // false.
        if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
            super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
        }
    }
}
