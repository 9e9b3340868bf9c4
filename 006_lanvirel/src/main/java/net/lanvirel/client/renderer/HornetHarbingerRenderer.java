/*
 * Draws a GeckoLib entity at a fixed 1.4 scale and can rebuild its animated pose off screen to
 * report a world-space frame for each bone. During a draw, actuallyRender sets three pieces of
 * per-draw state: a mesh capture, a shader-bone-cache flag and ground support. The bone and cube
 * callbacks read that state to choose between sampling, the helper geometry paths or the parent's
 * vertex output. geckoGlowPass sets a mask texture that filters cubes and turns off both the
 * capture and the cache. Every piece of this state is restored in a finally block, so nested or
 * re-render calls leave the outer values intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.HornetHarbingerEntity;
import net.lanvirel.entity.model.HornetHarbingerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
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

public class HornetHarbingerRenderer extends GeoEntityRenderer<HornetHarbingerEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
     * samples bones into it instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    private boolean useShaderBoneCache;
    /**
     * Non-null only for the duration of geckoGlowPass; while set, actuallyRender skips mesh
     * capture and the shader bone cache, and renderCube filters cubes.
     */
    private ResourceLocation geckoGlowMask;

    public HornetHarbingerRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new HornetHarbingerModel());
        this.f_114477_ = 0.1F;
    }

    @Override
    public RenderType getRenderType(HornetHarbingerEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // One branch of m_20145_ keeps the parent's type; otherwise the type is built from
        // m_5478_'s texture, which is the same type actuallyRender later compares against.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110473_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, HornetHarbingerEntity entity, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, float red, float green,
                          float blue, float alpha) {
        // The same 1.4 appears in geckoRendererBones and geckoRendererDefaultBounds; changing only
        // one makes bone frames and bounds disagree with the drawn model.
        float scaleConfigValue = 1.4F;
        this.scaleHeight = scaleConfigValue;
        this.scaleWidth = scaleConfigValue;
        float previewScale = entity.geckoPreviewScale();
        // The preview scale is skipped on re-render passes and whenever it equals 1.
        if (!isReRender && previewScale != 1.0F)
            poseStack.m_85841_(previewScale, previewScale, previewScale);

        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(HornetHarbingerEntity entityLivingBaseIn) {
        // A zero maximum death rotation means no tilt is applied while dying.
        return 0;
    }

    @Override
    public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof HornetHarbingerEntity entity))
            return java.util.Map.of();

        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 1.4F;
        if (!Float.isFinite(visualScale))
            return java.util.Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        // Sitting requires m_20159_ to be true, a non-null m_20202_, and that vehicle's
        // shouldRiderSit.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            // With clamped = 60, 3600 > 2500, so bodyYaw moves by 12 toward the head; with clamped
            // = 40, 1600 ≤ 2500 and no extra shift is added.
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                // For a bed direction with x step 1 and an offset of 1.5, the stack moves by -1.5
                // on x and 0 on z.
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
            }
        }
        applyRotations(entity, stack, (float) entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animation is evaluated here only when GeckoRendererSources reports no evaluated IK pose
        // for the entity, so an existing IK pose is not overwritten.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0;
            float limbAmount = 0;
            // Limb values stay zero when sitting or when m_6084_ is false; m_6162_ triples the
            // swing, and the amount is capped at 1.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_())
                    limbSwing *= 3.0F;
                limbAmount = Math.min(1.0F, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // The value averages absolute x and z velocity: for (0.02, 0, -0.04) it is 0.03, which
            // must reach the threshold while limbAmount is also nonzero.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2 >= getMotionAnimThreshold(entity) && limbAmount != 0;
            AnimationState<HornetHarbingerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            // Head yaw and pitch are passed negated.
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }
        // Lifts every bone frame 0.01 along the stack's Y axis after the body rotations.
        stack.m_252880_(0, 0.01F, 0);
        java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
        // Frames come out relative to the pose stack; this interpolated position is added to turn
        // them into world coordinates.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // Non-finite frames are dropped rather than reported.
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // A null requested set records every visited bone, and a null selected set visits every
        // bone.
        java.util.Set<?> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(),
                requested, bone -> bone.getName(), bone -> bone.getChildBones());
        for (GeoBone root : sourceModel.topLevelBones()) {
            // Output is capped at 1024 entries in total.
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Map.copyOf makes the result immutable but does not keep the LinkedHashMap's insertion
        // order.
        return java.util.Map.copyOf(result);
    }

    // Walks the bone hierarchy, recording the world-space frame of each requested bone
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
                                          java.util.Map<String, GeckoRendererBoneFrame> result,
                                          int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
        // Recursion stops at the 1024-entry cap, below depth 128, or at bones outside the selected
        // hierarchy.
        if (result.size() >= 1024
                || depth > 128 || selected != null && !selected.contains(bone))
            return;
        // The push is paired with the pop in the finally block, so the stack stays balanced on
        // early return or exception.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // The frame is read after the scale step but before translateAwayFromPivotPoint, so
            // its position is the bone's pivot.
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
            Vector3f p = m.transformPosition(new Vector3f());
            // Each axis is the difference of transformed unit points, so it carries the stack's
            // scale: with only the 1.4 scale applied, x comes out as (1.4, 0, 0).
            Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
            Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
            Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
            GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                // Returning here also skips the remaining siblings once the cap is hit; the
                // finally block still pops.
                if (result.size() >= 1024)
                    return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }
    @Override
    public void actuallyRender(PoseStack stack, HornetHarbingerEntity entity, BakedGeoModel model,
                               RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
                               boolean reRender, float partial, int light, int overlay,
                               float red, float green, float blue, float alpha) {
        // Previous values are saved and restored in the finally block, so a nested call leaves the
        // outer draw's state untouched.
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // enterDraw receives null on re-render passes, and its return value is handed back to
        // restoreDraw.
        net.minecraft.world.entity.Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null)
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }

            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial,
                    light, overlay, red, green, blue, alpha);
            // Submits once after the parent has walked every bone; buffers must be a
            // MultiBufferSource.BufferSource or the cast throws.
            if (this.gpuCapture != null)
                this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers,
                        light, overlay, red, green, blue, alpha);
        } finally {
            this.gpuCapture = previous;
            this.useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices,
                                  int light, int overlay, float red, float green, float blue, float alpha) {
        // While capturing, bones are only sampled and renderCube is never reached; otherwise the
        // shader cache path returns if renderBone handled the bone, and the parent draws the rest.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
        } else if (this.useShaderBoneCache
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
            return;
        } else {
            super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
        }
    }

    @Override
    public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
        // Any other entity type gets a zero-filled array of length 3.
        if (!(raw instanceof HornetHarbingerEntity entity))
            return new double[3];
        double scale = 1.4D;
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * Sets the mask only while draw runs and restores the earlier value even if draw throws, so
     * passes can nest.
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
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices,
                           int light, int overlay, float red, float green, float blue, float alpha) {
        // In a glow pass, cubes that GlowMaskSupport reports as not visible are skipped; otherwise
        // CubeGeometrySupport gets the first chance to draw and the parent handles what it
        // declines.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
