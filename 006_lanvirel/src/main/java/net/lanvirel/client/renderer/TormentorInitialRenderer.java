/*
 * Renders the tormentor entity through GeckoLib at a fixed 8x scale, and also gives other code
 * world-space frames for named bones and the model's default bounds. Bone frames are built
 * off-screen: a fresh pose stack replays the body rotation, runs the animations unless an IK pose
 * was already evaluated, and then walks the bone tree to record each bone's origin and axis
 * vectors. During a real draw, actuallyRender chooses per call between a GPU mesh capture, a
 * shader bone cache path and ordinary cube rendering, and renderCubesOfBone and renderCube read
 * the fields it sets. Those fields, and the glow mask set by geckoGlowPass, are saved and restored
 * around each call, so nested draws see their own values.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorInitialEntity;
import net.lanvirel.entity.model.TormentorInitialModel;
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

public class TormentorInitialRenderer extends GeoEntityRenderer<TormentorInitialEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside an actuallyRender call that selected a mesh; while it is set,
     * renderCubesOfBone samples bone poses into it instead of emitting cube vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Recomputed on each actuallyRender call; when true, renderCubesOfBone tries
     * CubeGeometrySupport.renderBone before the default path.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only while geckoGlowPass runs; it turns off both the capture path and the shader
     * cache path and filters cubes in renderCube.
     */
    private ResourceLocation geckoGlowMask;
    public TormentorInitialRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new TormentorInitialModel());
        this.f_114477_ = 20f;
    }

    @Override
    public RenderType getRenderType(TormentorInitialEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // The parent's render type is kept only when animatable.m_20145_() is true; otherwise
        // RenderType.m_110473_ is built from this entity's texture.
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.m_110473_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, TormentorInitialEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The 8x scale is set on every call and matches the constant used by geckoRendererBones
        // and geckoRendererDefaultBounds.
        this.scaleHeight = this.scaleWidth = 8f;
        float previewScale = entity.geckoPreviewScale();
        // Applied only on the first pass and only when the value differs from 1, before
        // super.preRender, so the scale wraps the whole model.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(TormentorInitialEntity entityLivingBaseIn) {
        // Returning 0 gives a death rotation of no angle to the parent's rotation logic.
        return 0.0F;
    }

    // Builds world-space frames for the requested bones, posed as they would be rendered at this partial tick.
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Any other entity type gets an empty map.
        if (!(rawEntity instanceof TormentorInitialEntity entity)) return Map.of();
        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 8F;
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        // Sitting needs a vehicle whose shouldRiderSit is true; it zeroes limb motion below and is
        // passed into the model data.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            // Example: headYaw 100 and vehicle body yaw 0; if m_14177_ yields 100, it clamps to 85
            // and bodyYaw becomes 15; because 85² = 7225 > 2500 (that is, |clamped| > 50), 17 is
            // added, so bodyYaw is 32 and netHeadYaw is 68.
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f) bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        // While sleeping with a bed direction, the stack is shifted against that direction by
        // m_20236_(STANDING) minus 0.1, before the rotations are applied.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
            }
        }
        // The parent's applyRotations is used with fractional age so the frames match the drawn
        // pose.
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // When an IK pose has already been evaluated, the animation is not run again, so the bone
        // state is read as it stands.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0.0F;
            float limbAmount = 0.0F;
            // Limb values stay 0 while sitting or when m_6084_() is false; the swing is tripled
            // when m_6162_() is true, and the amount is capped at 1.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) limbSwing *= 3F;
                limbAmount = Math.min(1F, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Needs both a mean horizontal speed at or above the threshold and a nonzero limb
            // amount; for example, velocity (0.1, 0, 0.05) gives (0.1 + 0.05) / 2 = 0.075.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F >= getMotionAnimThreshold(entity) && limbAmount != 0f;
            AnimationState<TormentorInitialEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            // Head yaw and pitch are stored negated.
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            // This poses the baked model's bones, which the walk below then reads.
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }
        // This small upward offset comes after the rotations, so it shifts the model frame and
        // every bone frame alike.
        stack.m_252880_(0.0F, 0.01F, 0.0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The stack holds no world translation, so this interpolated position is added to each
        // transformed point to give world coordinates.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // A frame with non-finite values is left out rather than stored.
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // The walk skips any bone not in selected, which prunes whole subtrees; requested then
        // decides which visited bones are recorded.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
        for (GeoBone root : sourceModel.topLevelBones()) {
            // At most 1024 entries in total, the model frame included.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Map.copyOf gives an unmodifiable map and does not keep the LinkedHashMap's insertion
        // order.
        return Map.copyOf(result);
    }

    /**
     * A null requested or selected set lets every bone through; descent stops past depth 128 or
     * once 1024 frames exist.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
        // The push here and the pop in finally keep the caller's stack balanced, even on an early
        // return at the cap or on an exception.
        stack.m_85836_();
        try {
            // The bone transforms follow GeckoLib's render order, so the captured matrix matches
            // the drawn bone.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.m_85850_().m_252922_();
                // Subtracting the transformed origin from the transformed unit points leaves axes
                // that carry rotation and scale; with no rotation and bone scale 1, the model's 8x
                // scale gives an x axis of (8, 0, 0).
                Vector3f p = m.transformPosition(new Vector3f());
                Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
                Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
                Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            // The stack moves back from the pivot before the children, as in rendering, so that
            // children transform relative to the bone.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, TormentorInitialEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // The outer values are saved so that a nested actuallyRender on this renderer cannot leave
        // its own capture or flag in place.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
            && AnimatedWorldMesh.usesIrisEntityBuffers();
        // enterDraw receives null on re-renders; whatever it returns is passed back to restoreDraw
        // in finally.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // When a GPU mesh is available, bones are sampled during the super call and submitted together afterwards.
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                // The second argument is true when the type equals what getRenderType returns in
                // the m_20145_() false case.
                if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, red, green, blue, alpha);
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // While a capture is active, no vertices are written for the bone; a false return from
        // renderBone falls through to the default path.
        if (gpuCapture != null) { gpuCapture.sample(bone, stack); return; }
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get a zeroed array of length 3.
        if (!(raw instanceof TormentorInitialEntity entity)) return new double[3];
        double scale = 8;
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // The baked model's bounds are scaled by 8 on each axis, like preRender; the preview scale
        // is not included.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    // Runs the draw with only cubes visible under the given glow mask texture.
    public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
        // The previous mask is restored in finally, so nested passes and exceptions leave the
        // outer value in place.
        ResourceLocation before = geckoGlowMask;
        try { geckoGlowMask = texture; draw.run(); }
        finally { geckoGlowMask = before; }
    }

    @Override
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // Cubes hidden under the mask are skipped; the others try CubeGeometrySupport first and
        // then the default cube rendering.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
