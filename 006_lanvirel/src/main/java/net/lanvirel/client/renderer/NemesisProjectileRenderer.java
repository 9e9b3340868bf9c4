/*
 * Draws the projectile entity as a GeckoLib model at a fixed scale of 2.3, and exposes per-bone
 * world frames and default bounds to other code through the two source interfaces.
 * geckoRendererBones rebuilds the pose outside of drawing: it scales, adjusts for sitting or
 * sleeping, applies rotations, runs animations unless an evaluated pose exists, then walks the
 * bone tree recording positions and axes. actuallyRender, renderCubesOfBone and renderCube share
 * three instance fields that are set for one draw and restored in finally blocks. geckoGlowPass
 * sets the glow mask around a caller's draw, which also turns off the GPU capture path.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.NemesisProjectileEntity;
import net.lanvirel.entity.model.NemesisProjectileModel;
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

public class NemesisProjectileRenderer extends GeoEntityRenderer<NemesisProjectileEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    public NemesisProjectileRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new NemesisProjectileModel());
        f_114477_ = 0.1F;
    }

    @Override
    public RenderType getRenderType(NemesisProjectileEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When this flag holds, the parent's render type is used; otherwise the type is built from
        // the entity's own texture, and actuallyRender compares against that same type when it
        // creates a GPU capture.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110473_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, NemesisProjectileEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Set on every frame before the parent's preRender applies it; the same 2.3 is repeated in
        // geckoRendererBones and geckoRendererDefaultBounds, so all three must change together.
        this.scaleHeight = this.scaleWidth = 2.3F;
        float previewScale = entity.geckoPreviewScale();
        // The preview scale is pushed only on the first pass, not on re-renders, and a scale of
        // exactly 1 needs no transform.
        if (!isReRender && previewScale != 1.0F)
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(NemesisProjectileEntity entityLivingBaseIn) {
        // Zero keeps the model from tilting during the parent's death rotation.
        return 0;
    }

    /**
     * Builds the frames on a fresh PoseStack rather than the render stack, so it can be called
     * outside a draw; any other entity type gets an empty map.
     */
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof NemesisProjectileEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 2.3F;
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        // Sitting needs both flags and a non-null vehicle that asks its riders to sit.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            // Example: head yaw 100 over a vehicle body yaw 0 wraps to 100 and clamps to 85,
            // giving body 15; since 85² = 7225 exceeds 2500, body gains 17 to become 32, so
            // netHeadYaw is 68.
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85F, 85F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                // A sleeping entity is shifted against the bed direction by its standing-pose
                // value less 0.1.
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0F, -bed.m_122431_() * offset);
            }
        }
        // The age argument is the tick count plus the partial tick, so rotations match the
        // interpolated frame.
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animations are evaluated here only when no evaluated IK pose is present; otherwise the
        // bones keep the state already applied to them.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0F;
            float limbAmount = 0F;
            // Limb values stay zero while sitting or when this flag is false, which also makes
            // moving false below.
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
            // Speed is the mean of the absolute x and z velocities, for example (0.3, -0.1) gives
            // 0.2, and it must reach the threshold while limbAmount is nonzero to count as moving.
            float speed = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F;
            boolean moving = speed >= (float) getMotionAnimThreshold(entity) && limbAmount != 0F;
            AnimationState<NemesisProjectileEntity> state = new AnimationState<>(entity, limbSwing, limbAmount,
                    partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // Extra state data is added before handleAnimations so the animation controllers can
            // read it during this evaluation.
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }
        // A small upward lift is applied after the rotations, so every recorded frame includes it.
        stack.m_252880_(0, 0.01f, 0);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // Bone positions are computed relative to this interpolated world position and added to it
        // in the walk.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // The walk enters only bones in this set, while requested decides which of them are
        // recorded; a null value of either means no restriction.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The 1024-entry cap is shared with the walk, which checks it before each bone and
            // child.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Push and pop are paired through try/finally, so an early return when the cap is hit still
     * leaves the stack balanced for the caller's next root.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128)
            return;
        if (selected != null && !selected.contains(bone))
            return;
        stack.m_85836_();
        try {
            // The frame is read at the pivot after translate, rotate and scale; moving back from
            // the pivot before recursing gives children their parent's transform without the pivot
            // offset.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                Vector3f p = m.transformPosition(new Vector3f());
                // Axes are transformed unit points minus the origin point, so they keep scale: an
                // unrotated bone under only the 2.3 scale gives an x axis of (2.3, 0, 0).
                Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
                Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
                Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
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

    /**
     * gpuCapture is non-null only inside actuallyRender when a mesh was selected;
     * renderCubesOfBone then samples bones into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    private boolean useShaderBoneCache;

    @Override
    public void actuallyRender(PoseStack stack, NemesisProjectileEntity entity, BakedGeoModel model,
            RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
            int light, int overlay, float red, float green, float blue, float alpha) {
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        // The shader bone cache is used only on a first pass with a render type, outside a glow
        // pass, and when Iris entity buffers are in use.
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-renders enter with null; the returned value is handed back in finally so nested draws
        // restore the outer state.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red,
                    green, blue, alpha);
            // Submission follows super.actuallyRender so every bone has been sampled into the
            // capture first.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue,
                        alpha);
        } finally {
            // Restoring the saved values lets a nested render, such as a glow pass inside a draw,
            // return the outer draw to its own mode.
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // While capturing, bones are only sampled and no cube vertices are written.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // A true result means CubeGeometrySupport drew the bone; otherwise the parent draws it
        // cube by cube.
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay,
                red, green, blue, alpha))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Any other entity type gets zero bounds.
        if (!(raw instanceof NemesisProjectileEntity entity))
            return new double[3];
        double scale = 2.3D;
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * Non-null only during geckoGlowPass; it disables the GPU capture and shader cache paths and
     * filters cubes in renderCube.
     */
    private ResourceLocation geckoGlowMask;

    /** Runs the draw with the given glow mask active, restoring the previous mask afterwards. */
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
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // During a glow pass, cubes that are not visible for the mask are skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
            return;
        // A true result means the helper drew the cube, so the parent path is skipped.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }

}
