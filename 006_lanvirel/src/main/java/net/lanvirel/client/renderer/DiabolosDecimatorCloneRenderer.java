/*
 * Renders the clone entity through GeckoLib at a fixed tenfold scale, and also gives other
 * renderer code world-space bone frames and default model bounds. geckoRendererBones rebuilds the
 * pose on a fresh PoseStack with the same rotation and animation inputs used for drawing. It then
 * walks the baked bone tree and records a position and three axis vectors for each wanted bone.
 * actuallyRender may route bone cubes into a GPU mesh capture or a shader bone cache, which
 * renderCubesOfBone and renderCube then check. The three mutable fields are per-draw state that
 * actuallyRender and geckoGlowPass set and restore in finally blocks, so nested draws each see
 * their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DiabolosDecimatorCloneEntity;
import net.lanvirel.entity.layer.DiabolosDecimatorCloneLayer;
import net.lanvirel.entity.model.DiabolosDecimatorCloneModel;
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

public class DiabolosDecimatorCloneRenderer extends GeoEntityRenderer<DiabolosDecimatorCloneEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender when AnimatedWorldMesh selects a mesh; while set,
     * renderCubesOfBone samples bone transforms into it and emits no vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    private boolean useShaderBoneCache;
    /**
     * Non-null only inside geckoGlowPass; it turns off both the capture and shader-cache paths,
     * and makes renderCube skip cubes that GlowMaskSupport reports as not visible for this
     * texture.
     */
    private ResourceLocation geckoGlowMask;

    public DiabolosDecimatorCloneRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DiabolosDecimatorCloneModel());
        this.f_114477_ = 8.0f;
        this.addRenderLayer(new DiabolosDecimatorCloneLayer(this));
    }

    @Override
    public RenderType getRenderType(DiabolosDecimatorCloneEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        // actuallyRender compares against this same construction from the entity texture to set
        // the capture's flag.
        return RenderType.m_110473_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, DiabolosDecimatorCloneEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // GeckoLib reads scaleHeight and scaleWidth in super.preRender, so they are set first;
        // geckoRendererBones and geckoRendererDefaultBounds hard-code the same 10 and must change
        // with it.
        float scale = 10.0f;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // Applied only when isReRender is false; a preview scale of exactly 1.0 skips the extra
        // multiply.
        if (!isReRender && previewScale != 1.0f) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(DiabolosDecimatorCloneEntity entityLivingBaseIn) {
        // A maximum of zero degrees leaves the body untilted by the death rotation in
        // applyRotations.
        return 0.0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity yields an empty map, so callers must handle having no frames.
        if (!(rawEntity instanceof DiabolosDecimatorCloneEntity entity)) {
            return Map.of();
        }
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 10.0F;
        if (!Float.isFinite(visualScale)) {
            return Map.of();
        }
        stack.m_85841_(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            // Worked case: if clamped comes out as 70, bodyYaw becomes headYaw − 70; since 70² =
            // 4900 > 2500 the body then moves by 14, leaving netHeadYaw at 56. The square test
            // fires only when the magnitude of clamped exceeds 50.
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F) {
                bodyYaw += clamped * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }
        // The shift uses the negated direction components scaled by the standing value minus 0.1,
        // and is skipped when no direction is returned.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }
        // These are the rotations GeckoLib applies while drawing, so the recorded frames line up
        // with the rendered pose.
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animations are evaluated here only when GeckoRendererSources reports no evaluated IK
        // pose; otherwise the bones keep the state they already hold.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_())
                    limbSwing *= 3.0F;
                // Limb amount is capped at 1; sitting or failing m_6084_ leaves both limb values
                // at zero.
                limbAmount = Math.min(1.0F, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Averages the absolute x and z velocity: x 0.02 and z 0.01 give 0.015, which must
            // reach the motion threshold, and limbAmount must also be non-zero.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F
                    >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
            AnimationState<DiabolosDecimatorCloneEntity> state = new AnimationState<>(entity, limbSwing, limbAmount,
                    partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }
        // Applied after animation and before any frame is read, so every recorded position
        // includes this 0.01 lift.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Bone positions come out relative to the pose stack, so this interpolated origin is added
        // to each one to place it in the world.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // Frames with non-finite values are dropped instead of stored.
        if (modelFrame.finite()) {
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        // The walk treats a null requested set as "record every bone" and a null selected set as
        // "visit every bone".
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(),
                requested,
                bone -> bone.getName(),
                bone -> bone.getChildBones());
        for (var root : sourceModel.topLevelBones()) {
            // The 1024 cap counts all entries, including the model frame, and is checked again
            // inside the walk.
            if (result.size() >= 1024)
                break;
                geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // LinkedHashMap insertion order does not survive.
        return Map.copyOf(result);
    }

    /**
     * Recursion stops past depth 128, at 1024 entries, or at a bone outside the selected
     * hierarchy; the push/pop pair in try/finally keeps the stack balanced even if a step throws.
     */
    private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
            return;
        stack.m_85836_();
        try {
            // The order of translate, pivot, rotate and scale follows GeckoLib's own bone
            // transform, so the frame is read at the bone's pivot.
            software.bernie.geckolib.util.RenderUtils.translateMatrixToBone(stack, bone);
            software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(stack, bone);
            software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundBone(stack, bone);
            software.bernie.geckolib.util.RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // Transforming the origin and the three unit vectors and then subtracting p gives
                // axes that carry the full stack scale; with no other scaling, an axis has length
                // 10 from visualScale.
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) {
                    result.put(bone.getName(), frame);
                }
            }
            // Moving back off the pivot before the children are visited makes each child start
            // from this bone's transform, as during drawing.
            software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (var child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, DiabolosDecimatorCloneEntity entity, BakedGeoModel model,
            RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
            int light, int overlay, float red, float green, float blue, float alpha) {
        // The outer capture and cache flag are saved and cleared, so a nested call does not sample
        // into the outer capture; both are restored in finally.
        var previous = this.gpuCapture;
        this.gpuCapture = null;
        var previousShaderCache = this.useShaderBoneCache;
        // The shader bone cache is used only on a first pass with a render type, outside a glow
        // pass, and only when AnimatedWorldMesh reports Iris entity buffers.
        this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-render passes pass null, so the ground support gets no entity for them.
        var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
                var texture = this.m_5478_(entity);
                var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null) {
                    // The flag is true when the requested type equals the default type built from
                    // this texture.
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
                }
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
                    red, green, blue, alpha);
            // The mesh is submitted after super has sampled every bone; the cast means a capture
            // needs a BufferSource.
            if (this.gpuCapture != null) {
                this.gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers,
                        light, overlay, red, green, blue, alpha);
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
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
            return;
        }
        // A true result from renderBone means the bone was drawn there; false falls back to
        // GeckoLib's cube drawing.
        if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices,
                light, overlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (!(raw instanceof DiabolosDecimatorCloneEntity entity)) {
            // A zero-filled array is returned for other entity types.
            return new double[3];
        }
        double scale = 10.0;
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        // The model bounds are scaled evenly by the same tenfold factor preRender uses.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * Sets the mask only while draw runs, restoring the previous value even if draw throws, so
     * glow passes can nest.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        var before = this.geckoGlowMask;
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
        if (this.geckoGlowMask != null
                && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
            return;
        }
        // A true result means CubeGeometrySupport drew the cube; otherwise GeckoLib's default cube
        // rendering runs.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue,
                alpha)) {
            return;
        }
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
