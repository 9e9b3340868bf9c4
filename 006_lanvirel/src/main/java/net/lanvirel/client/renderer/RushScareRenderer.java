/*
 * Draws the entity through GeckoLib and also serves other systems with per-bone world frames and
 * default model bounds. Three fields hold per-draw state: `gpuCapture`, `useShaderBoneCache` and
 * `geckoGlowMask`. `actuallyRender` and `geckoGlowPass` set them and restore the old values in
 * `finally`, so nested passes each see their own. Cube drawing then goes one of four ways:
 * recorded into a GPU mesh capture, drawn through the shader bone cache, drawn by
 * `CubeGeometrySupport`, or left to the base renderer. `geckoRendererBones` poses the model on its
 * own `PoseStack` and walks the bone tree to collect origin-and-axis frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.RushScareEntity;
import net.lanvirel.entity.layer.RushScareLayer;
import net.lanvirel.entity.model.RushScareModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class RushScareRenderer extends GeoEntityRenderer<RushScareEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    // Capture for the current main pass, or null when cubes are rendered on the CPU path.
    private AnimatedWorldMesh.Capture gpuCapture;
    // Whether bones are drawn through the shader bone cache for the current draw.
    private boolean useShaderBoneCache;

    /**
     * Builds on a new `RushScareModel`, sets the inherited `f_114477_` to 3 and attaches
     * `RushScareLayer` as an extra render layer.
     */
    public RushScareRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new RushScareModel());
        this.f_114477_ = 3f;
        this.addRenderLayer(new RushScareLayer(this));
    }

    @Override
    public RenderType getRenderType(RushScareEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When `m_20145_()` is true the base render type is kept; otherwise `RenderType.m_110458_`
        // is built from the entity's texture.
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        } else {
            return RenderType.m_110458_(this.m_5478_(animatable));
        }
    }

    @Override
    public void preRender(PoseStack poseStack, RushScareEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The 1.5 scale is set on every pass. It must match `visualScale` in `geckoRendererBones`
        // and `scale` in `geckoRendererDefaultBounds`, or the bone frames and bounds drift from
        // the drawn model.
        this.scaleHeight = 1.5f;
        this.scaleWidth = 1.5f;
        float previewScale = entity.geckoPreviewScale();
        // The preview scale is applied only when not re-rendering, and only if it differs from
        // exactly 1.
        if (!isReRender && previewScale != 1.0F) poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity type gets an empty immutable map.
        if (!(rawEntity instanceof RushScareEntity entity)) return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));

        // A fresh stack makes every frame relative to the entity; the interpolated world origin is
        // added per bone in `geckoRendererWalk`.
        PoseStack stack = new PoseStack();
        float visualScale = 1.5f;
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);

        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding a living vehicle, body yaw follows the vehicle and the head offset is
        // wrapped and clamped to ±85. For example, head 100 with vehicle body 0 clamps to 85,
        // giving body 15. Since 85² > 2500 (offset beyond 50), body gains 17 to become 32, so net
        // head yaw is 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0f, 85.0f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500.0f) bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        // While sleeping with a bed direction, the model shifts against that direction by
        // `m_20236_(STANDING)` minus 0.1.
        if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1f;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0f, -bed.m_122431_() * offset);
            }
        }
        // The age argument is `f_19797_` plus `partialTick`, so rotations are interpolated within
        // the tick.
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

        // Animations are advanced here only when no evaluated IK pose exists for the entity;
        // otherwise bones are sampled as they currently stand.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0f;
            float limbAmount = 0.0f;
            // Limb values stay zero when sitting or when `m_6084_()` is false. Swing is tripled
            // when `m_6162_()` is true, and amount is capped at 1.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) limbSwing *= 3.0f;
                limbAmount = Math.min(1.0f, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
            // Moving needs the mean of |x| and |z| velocity to reach the threshold and a nonzero
            // limb amount. For example, 0.02 and 0 give 0.01.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
            AnimationState<RushScareEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            // Head yaw and pitch are passed negated.
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }

        // Small upward nudge applied before sampling the bone frames.
        stack.m_252880_(0.0f, 0.01f, 0.0f);

        // At most 1024 entries are kept, the model frame included. `Map.copyOf` at the end makes
        // the result immutable, and its iteration order is unspecified.
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The origin is interpolated from the previous-tick position toward the current one.
        net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // `geckoRendererWalk` treats a null `requested` or `selected` set as no filter.
        java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
                sourceModel.topLevelBones(), requested,
                GeoBone::getName,
                GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Recursively applies each bone's translate, pivot, rotate and scale steps, records a frame at
     * the pivot, then moves off the pivot before visiting children. Frame axes are the transformed
     * unit points minus the transformed origin, so they carry scale and are not normalized. At
     * visual scale 1.5 with unscaled bones, each axis has length 1.5.
     */
    private static void geckoRendererWalk(
            PoseStack stack,
            GeoBone bone,
            net.minecraft.world.phys.Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result,
            int depth,
            java.util.Set<String> requested,
            java.util.Set<?> selected) {
        // Depth beyond 128 stops recursion, so a cyclic or very deep bone graph cannot overflow
        // the stack.
        if (result.size() >= 1024 || depth > 128) return;
        // A bone outside `selected` is skipped together with its whole subtree.
        if (selected != null && !selected.contains(bone)) return;
        // The push is paired with the pop in `finally`, so the caller's stack stays balanced even
        // if a transform throws.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // Only requested bones produce frames, but unrequested bones are still transformed so
            // their children are posed correctly.
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f m = stack.m_85850_().m_252922_();
                org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
                org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
                org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
                        origin.m_82520_(p.x, p.y, p.z),
                        new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
                        new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                // Non-finite frames are dropped; children are still walked.
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, RushScareEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // The previous values are restored in `finally`, so a nested render, or one that throws,
        // cannot leave a capture or cache flag active.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        // The shader cache is used only on the main pass, with a render type, outside glow passes,
        // and when `usesIrisEntityBuffers()` reports true.
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-renders pass null to `enterDraw`; whatever it returns is handed back to
        // `restoreDraw`.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // Main pass only: select a GPU mesh and capture per-bone ranges. Re-renders and glow
            // passes stay on the CPU path.
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                // The second `Capture` argument is true only when `type` equals
                // `RenderType.m_110473_` of the texture.
                if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }
            // During this call `renderCubesOfBone` only samples bones into the capture; `submit`
            // then draws the mesh. `submit` requires `buffers` to be a
            // `MultiBufferSource.BufferSource`, since it is cast.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // While capturing, record this bone instead of emitting quads.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // Shader bone cache path; falls back to the normal rendering when it declines the bone.
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get a zero-length-filled array of three values.
        if (!(raw instanceof RushScareEntity entity)) return new double[3];
        // This is the same 1.5 scale as in `preRender`, applied to all three axes of the model's
        // bounds.
        double scale = 1.5;
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(
                ModelBoundsSupport.model(model),
                scale, scale, scale);
    }

    // Glow texture the current glow pass masks its cubes to; restored after nested passes.
    private ResourceLocation geckoGlowMask;

    /**
     * Runs `pass` with `texture` as the glow mask and restores the prior mask even if `pass`
     * throws, so glow passes can nest.
     */
    public void geckoGlowPass(ResourceLocation texture, Runnable pass) {
        ResourceLocation previous = geckoGlowMask;
        try {
            geckoGlowMask = texture;
            pass.run();
        } finally {
            geckoGlowMask = previous;
        }
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // During a glow pass, cubes that `GlowMaskSupport` reports as not visible for the mask are
        // skipped. `CubeGeometrySupport` then gets the first chance to draw, and the base renderer
        // runs only when it returns false.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
