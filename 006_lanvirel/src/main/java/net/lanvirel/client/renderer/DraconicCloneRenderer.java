/*
 * Draws the draconic clone through GeckoLib at a fixed 7.5 scale, and gives other code world-space
 * bone frames and default bounds for the same model. geckoRendererBones rebuilds the drawn pose on
 * a fresh PoseStack: the sitting yaw clamp, the sleeping offset, the rotations and, when no IK
 * pose exists, the animations. It then walks the bone tree and records each bone's position and
 * axis vectors. During a draw, actuallyRender may set a GPU mesh capture or a shader bone cache
 * flag that renderCubesOfBone reads, and geckoGlowPass sets a texture mask that renderCube and
 * actuallyRender check. Each of these fields is saved before and restored after its scope, so
 * nested draws see their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DraconicCloneEntity;
import net.lanvirel.entity.layer.DraconicCloneLayer;
import net.lanvirel.entity.model.DraconicCloneModel;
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

public class DraconicCloneRenderer extends GeoEntityRenderer<DraconicCloneEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

    /**
     * Non-null only inside actuallyRender when AnimatedWorldMesh.select returned a mesh; while
     * set, renderCubesOfBone samples bones into it and emits no vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only during a first-pass draw that has a render type, has no glow mask and runs with
     * Iris entity buffers; it lets renderCubesOfBone try CubeGeometrySupport.renderBone first.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only while geckoGlowPass runs its Runnable; it turns off GPU capture and the shader
     * cache and filters cubes through GlowMaskSupport.
     */
    private ResourceLocation geckoGlowMask;

    public DraconicCloneRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DraconicCloneModel());
        this.f_114477_ = 3f;
        this.addRenderLayer(new DraconicCloneLayer(this));
    }

    @Override
    public RenderType getRenderType(DraconicCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick){
        // The else branch's m_110473_ type is the same value actuallyRender compares against when
        // it flags the capture.
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        } else {
            return RenderType.m_110473_(this.m_5478_(animatable));
        }
    }

    @Override
    public void preRender(PoseStack poseStack, DraconicCloneEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        // This 7.5 also appears as a literal in geckoRendererBones and geckoRendererDefaultBounds;
        // all three must change together or bone frames and bounds stop matching the drawn model.
        float s = 7.5F;
        this.scaleHeight = s;
        this.scaleWidth = s;
        float entityScale = entity.geckoPreviewScale();
        // Applied only on the first pass; a scale of exactly 1 needs no multiply.
        if (!isReRender && entityScale != 1.0F) {
            poseStack.m_85841_(entityScale, entityScale, entityScale);
        }

        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(DraconicCloneEntity entityLivingBaseIn) {
        // A zero maximum keeps the dying body unrotated.
        return 0.0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity raw, float partialTick) {
        if (!(raw instanceof DraconicCloneEntity entity))
            return Map.of();

        // The top-level bones of this baked model drive both hierarchy selection and the walk
        // below.
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float appliedScale = 7.5F;
        if (!Float.isFinite(appliedScale)) {
            return Map.of();
        }
        stack.m_85841_(appliedScale, appliedScale, appliedScale);
        // shouldSit holds only when m_20159_ is true and a non-null vehicle reports
        // shouldRiderSit.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float interpolatedBodyRotation = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float interpolatedHeadRotation = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        // Net head yaw is head minus body; head 30 and body 10 give 20, which is passed negated to
        // EntityModelData.
        float netHeadYaw = interpolatedHeadRotation - interpolatedBodyRotation;
        // On a living vehicle the body follows the vehicle's yaw, and the head is clamped to
        // within 85 degrees of it. A clamped gap above 50 degrees (square over 2500) turns the
        // body a further fifth. With head 100 and vehicle 0: the gap clamps to 85, the body
        // becomes 15, 7225 exceeds 2500 so the body becomes 32, and netHeadYaw is 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            interpolatedBodyRotation = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clampedHeadRotation = Mth.m_14036_(Mth.m_14177_(interpolatedHeadRotation - interpolatedBodyRotation), -85.0F, 85.0F);
            interpolatedBodyRotation = interpolatedHeadRotation - clampedHeadRotation;
            if (clampedHeadRotation * clampedHeadRotation > 2500.0F) {
                interpolatedBodyRotation += clampedHeadRotation * 0.2F;
            }
            netHeadYaw = interpolatedHeadRotation - interpolatedBodyRotation;
        }

        // For the SLEEPING pose with a non-null m_21259_ direction, the stack moves against that
        // direction's X and Z steps by m_20236_(STANDING) minus 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction direction = entity.m_21259_();
            if (direction != null) {
                float eyePosOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-direction.m_122429_() * eyePosOffset, 0.0F, -direction.m_122431_() * eyePosOffset);
            }
        }

        // applyRotations gets f_19797_ plus partialTick and the body yaw from above, so the
        // sitting adjustment shapes every frame.
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, interpolatedBodyRotation, partialTick);
        // Animations run here only when no IK pose has been evaluated; otherwise the bones keep
        // the transforms they already hold.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwingAmount = 0.0F;
            float limbSwing = 0.0F;

            // Swing stays zero when sitting or when m_6084_ is false; m_6162_ triples the phase,
            // and the amount is capped at 1.
            if (!shouldSit && entity.m_6084_()) {
                limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) {
                    limbSwing *= 3.0F;
                }

                limbSwingAmount = Math.min(1.0F, limbSwingAmount);
            }

            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // isMoving needs the mean of absolute X and Z velocity to reach the threshold and a
            // nonzero swing amount; velocity (0.02, 0, 0.04) averages 0.03.
            boolean isMoving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0f >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
            AnimationState<DraconicCloneEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }

        // This small lift comes after the scale and rotations, so it moves in that transformed
        // frame before any bone is sampled.
        stack.m_252880_(0.0f, 0.01f, 0.0f);
        LinkedHashMap<String, GeckoRendererBoneFrame> out = new LinkedHashMap<>();
        // The interpolated entity position is added to each sampled point, so the stack holds only
        // the relative transform while the frames come out in world coordinates.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // Frames with non-finite values are dropped, here and for each bone.
        if (modelFrame.finite()) {
            out.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        // The walk skips any bone outside the selected set and records only bones whose name is
        // requested; a null set means no restriction.
        Set<String> requested = GeckoRendererSources.requestedBones(raw);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
                (GeoBone bone) -> bone.getName(),
                GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The 1024 cap is checked before each root, before each child and on entering the
            // walk, and each call adds at most one entry, so the map never exceeds 1024.
            if (out.size() >= 1024) {
                break;
            }
            geckoRendererWalk(stack, root, origin, out, 0, requested, selected);
        }
        // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the
        // insertion order is not kept.
        return Map.copyOf(out);
    }

    private static void geckoRendererWalk(
            PoseStack stack,
            GeoBone bone,
            Vec3 origin,
            Map<String, GeckoRendererBoneFrame> out,
            int depth,
            Set<String> requested,
            Set<?> selected) {
        // The depth and size limits bound the recursion for very deep or wide hierarchies.
        if (out.size() >= 1024 || depth > 128) {
            return;
        }
        // Children are visited only below this point, so a pruned bone drops its whole subtree.
        if (selected != null && !selected.contains(bone)) {
            return;
        }
        // Push and pop in try/finally keep the stack balanced even when a RenderUtils call throws,
        // so each sibling starts from the parent's transform.
        stack.m_85836_();
        try {
            // The frame is sampled at the pivot, after translate, pivot, rotate and scale and
            // before the pivot is undone.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // The point and the three unit vectors are transformed, then the point is
                // subtracted to give axes that carry scale; with only the 7.5 scale, x becomes
                // (7.5, 0, 0).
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
                    out.put(bone.getName(), frame);
                }
            }
            // The pivot is undone before the children, so each child applies its own pivot from
            // the parent's origin.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (out.size() >= 1024) {
                    return;
                }
                geckoRendererWalk(stack, child, origin, out, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, DraconicCloneEntity entity, BakedGeoModel model,
            RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
            float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // Saved so a nested or re-render draw restores the outer draw's state.
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // enterDraw gets null on re-renders; its result goes back to restoreDraw in finally.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // Capture uses the same gates as the shader cache, except
            // AnimatedWorldMesh.available() replaces the Iris check; a null mesh leaves normal
            // rendering in place.
            if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type,
                        texture, buffers, alpha);
                if (mesh != null) {
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
                }
            }
            // While a capture is set, the parent's bone pass reaches renderCubesOfBone, which
            // samples bones, and submit then draws the captured mesh.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            if (this.gpuCapture != null) {
                this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers,
                        light, overlay, red, green, blue, alpha);
            }
        } finally {
            // Restored even when rendering throws.
            this.gpuCapture = previous;
            this.useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices,
            int light, int overlay, float red, float green, float blue, float alpha) {
        // Capture takes priority over both the shader cache and normal cube output.
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
            return;
        }
        // Falls back to the parent when renderBone returns false.
        if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices,
                light, overlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Bounds use the same uniform 7.5 scale as the drawn model.
        if (raw instanceof DraconicCloneEntity entity) {
            double scale = 7.5;
            BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
        }
        // Other entities get three zeros.
        return new double[3];
    }

    /**
     * The mask holds only while draw runs, and the previous mask returns afterward so nested
     * passes work; while it is set, actuallyRender skips GPU capture and the shader cache.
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
        // Inside a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
        // skipped.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
            return;
        }
        // CubeGeometrySupport gets the first chance; the parent draws only when it returns false.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
