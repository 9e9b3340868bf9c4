/*
 * Draws a Gecko-animated entity at 0.6 scale, optionally multiplied by the entity's preview scale,
 * and lets each draw route bone geometry one of three ways: into a GPU mesh capture that records
 * bone matrices, through a cached bone geometry path, or through per-cube rendering filtered by an
 * active glow mask. Per-draw state lives in gpuCapture, useShaderBoneCache and geckoGlowMask,
 * which actuallyRender and geckoGlowPass set and restore around each call while renderCubesOfBone
 * and renderCube read them. geckoRendererBones replays the scale, yaw, sleep, rotation and
 * animation steps on a fresh stack without drawing and returns world-space frames, and
 * geckoRendererDefaultBounds scales the model bounds by the same 0.6.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderLarvaeTinyEntity;
import net.lanvirel.entity.layer.SpiderLarvaeTinyLayer;
import net.lanvirel.entity.model.SpiderLarvaeTinyModel;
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

public class SpiderLarvaeTinyRenderer extends GeoEntityRenderer<SpiderLarvaeTinyEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public SpiderLarvaeTinyRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderLarvaeTinyModel());
		this.f_114477_ = 0.0F;

		this.addRenderLayer(new SpiderLarvaeTinyLayer(this));
	}

	@Override
    public RenderType getRenderType(SpiderLarvaeTinyEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ returns true the inherited render type is kept; otherwise a
        // RenderType.m_110458_ type is built from the texture m_5478_ gives for this entity.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110458_(m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderLarvaeTinyEntity entity, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The same 0.6 appears in geckoRendererBones and geckoRendererDefaultBounds, so sampled
        // bones and bounds match the drawn size.
        float scale = 0.6F;
        this.scaleHeight = scale;
        this.scaleWidth = scale;
        float previewScale = entity.geckoPreviewScale();
        // The preview scale multiplies the 0.6 on all three axes, so a preview scale of 2 draws at
        // 1.2; it is applied only when isReRender is false, and a value of exactly 1 skips the
        // call.
        if (!isReRender && previewScale != 1.0F)
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    /**
     * Re-derives the per-bone transforms (scale, sitting yaw, vehicle clamp,
     * sleeping translate, rotations, animation) without emitting geometry and
     * returns each sampled bone's world-space frame, plus the model frame.
     */
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof SpiderLarvaeTinyEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 0.6F;
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        // Sitting needs m_20159_ true and a non-null m_20202_ whose shouldRiderSit is true; a
        // sitting entity gets no limb swing below.
        boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // On a living vehicle the body yaw follows the vehicle and the head offset is clamped to
        // ±85; past 50 (square over 2500) the body turns a fifth of the offset toward the head. If
        // m_14177_ yields 70, bodyYaw becomes headYaw - 70 + 14 and netHeadYaw 56; an offset of 40
        // leaves netHeadYaw at 40.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // With a known bed direction, the model shifts against that direction on x and z by the
        // standing m_20236_ value minus 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
            }
        }
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animations run here only while no IK pose has been evaluated for the entity; otherwise
        // bones are sampled with the state they already hold.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                // When m_6162_ is true the swing is tripled, and the amount is capped at 1, so 1.4
                // becomes 1.
                if (entity.m_6162_()) {
                    limbSwing *= 3.0F;
                }
                if (limbAmount > 1F) {
                    limbAmount = 1F;
                }
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Moving means the mean of the absolute x and z velocity meets the threshold and
            // limbAmount is nonzero; velocity (0.1, y, -0.05) averages 0.075.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity)
                    && limbAmount != 0.0F;
            AnimationState<SpiderLarvaeTinyEntity> state = new AnimationState<>(entity, limbSwing, limbAmount,
                    partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA,
                    new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // Extra state data is added before handleAnimations so it is available during this
            // evaluation.
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }
        // Small upward offset applied before sampling the bones.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The model frame and each bone position are offsets from this origin, built per axis from
        // partialTick and the previous and current position fields.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // Frames failing finite() are dropped, here and for each bone.
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        // The walk stops once 1024 entries exist, the model frame included.
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Depth-first walk that applies each bone's translate, pivot, rotate and scale, records its
     * frame, then recurses into children. A non-null selected set lacking a bone skips that bone
     * and its whole subtree; a null requested set records every visited bone. Depth above 128 or
     * 1024 stored frames stop the descent.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
            Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024
                || depth > 128 || selected != null && !selected.contains(bone))
            return;
        // This push is matched by the pop in finally, so the caller's stack is unchanged even when
        // a child throws or the size limit returns early.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f model = stack.m_85850_().m_252922_();
                // Axes are the images of unit points minus the image of the origin, so translation
                // cancels; with a pure 0.6 scale and no rotation, x becomes (0.6, 0, 0).
                Vector3f offset = model.transformPosition(new Vector3f());
                Vector3f x = model.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
                Vector3f y = model.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
                Vector3f z = model.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(offset.x, offset.y, offset.z),
                        new Vec3(x.x - offset.x, x.y - offset.y, x.z - offset.z),
                        new Vec3(y.x - offset.x, y.y - offset.y, y.z - offset.z),
                        new Vec3(z.x - offset.x, z.y - offset.y, z.z - offset.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Children are walked after leaving the pivot, starting from this bone's translated,
            // rotated and scaled matrix without the pivot offset.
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

    // GPU mesh capture active during the current draw, if any.
    private AnimatedWorldMesh.Capture gpuCapture;
    // Whether bones go through the cached bone geometry path (Iris entity buffers only).
    private boolean useShaderBoneCache;

    /**
     * Outside re-renders and glow-mask passes, tries to capture the draw into an
     * animated world mesh and submits it after the regular Gecko render.
     */
    @Override
    public void actuallyRender(PoseStack stack, SpiderLarvaeTinyEntity entity, BakedGeoModel model,
            RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
            float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // Saving the capture and shader flag lets a nested draw on this renderer use its own
        // values and hand the outer ones back in finally.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-renders pass null to enterDraw; whatever it returns is handed to restoreDraw
        // afterwards.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
                        model, entity, type, texture, buffers, alpha);
                if (mesh != null) {
                    // The boolean records whether type equals RenderType.m_110473_ for this
                    // texture.
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
                }
            }
            // While gpuCapture is set, renderCubesOfBone records matrices instead of emitting
            // vertices for every bone this call renders.
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
                    red, green, blue, alpha);
            if (gpuCapture != null) {
                // buffers must be a MultiBufferSource.BufferSource whenever a capture exists, or
                // this cast fails.
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
            }
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    /** While a GPU capture is active, a bone records its matrix instead of emitting vertices. */
    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
            float red, float green, float blue, float alpha) {
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // A true result from renderBone means the bone was handled; false falls back to per-cube
        // rendering.
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        // Other entity types get a three-element array of zeros.
        if (!(rawEntity instanceof SpiderLarvaeTinyEntity entity))
            return new double[3];
        double scale = 0.6;
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // Preview scale is not included, only the fixed 0.6 on each axis.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    // Glow mask texture currently being drawn; cubes not visible on it are skipped.
    private ResourceLocation geckoGlowMask;

    /** Runs the draw with the given glow mask active, restoring the previous one afterwards. */
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        // Restoring in finally keeps the outer mask when draw throws or glow passes nest.
        ResourceLocation before = this.geckoGlowMask;
        try {
            this.geckoGlowMask = texture;
            draw.run();
        } finally {
            this.geckoGlowMask = before;
        }
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertex, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        // actuallyRender turns off GPU capture and the cached bone path while a mask is set, so
        // cubes reach this filter.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        // A true result means CubeGeometrySupport drew the cube and the default path is skipped.
        if (CubeGeometrySupport.render(cube, stack, vertex, packedLight, packedOverlay, red, green, blue, alpha))
            return;
        super.renderCube(stack, cube, vertex, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
