/*
 * Draws the spider lunger through the GeckoLib entity renderer at a fixed 4.2 scale, and also
 * gives other code per-bone world frames and default bounds. geckoRendererBones rebuilds the
 * draw's pose on a fresh PoseStack: scale, rotations, and animation evaluation when needed. It
 * then walks the baked bone tree, recording an origin and axis vectors for each bone.
 * actuallyRender sets gpuCapture and useShaderBoneCache for one draw and restores them afterwards,
 * and renderCubesOfBone reads them to pick how each bone is drawn. geckoGlowPass sets
 * geckoGlowMask around a draw so renderCube filters cubes and mesh capture is skipped.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderLungerEntity;
import net.lanvirel.entity.layer.SpiderLungerLayer;
import net.lanvirel.entity.model.SpiderLungerModel;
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

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class SpiderLungerRenderer extends GeoEntityRenderer<SpiderLungerEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
     * samples bones into it instead of drawing them.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only during a first-pass draw with a render type, no glow mask and
     * AnimatedWorldMesh.usesIrisEntityBuffers holding; lets renderCubesOfBone try
     * CubeGeometrySupport.renderBone first.
     */
    private boolean useShaderBoneCache;
    /**
     * Texture of the glow pass in progress, or null outside geckoGlowPass.
     */
    private ResourceLocation geckoGlowMask;

    public SpiderLungerRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new SpiderLungerModel());
        this.f_114477_ = 0F;
        this.addRenderLayer(new SpiderLungerLayer(this));
    }

    @Override
    public RenderType getRenderType(SpiderLungerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ holds, the superclass render type is kept; otherwise one is built from the
        // texture returned by m_5478_.
        if (animatable.m_20145_()) {
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        }
        return RenderType.m_110458_(this.m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, SpiderLungerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        // The 4.2 here matches the scale used in geckoRendererBones and
        // geckoRendererDefaultBounds, so exported frames and bounds line up with the drawn model.
        this.scaleHeight = 4.2f;
        this.scaleWidth = 4.2f;
        float previewScale = entity.geckoPreviewScale();
        // Preview scaling is applied only on the first pass, not on re-renders, and only when it
        // differs from 1.
        if (!isReRender && previewScale != 1F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(SpiderLungerEntity entityLivingBaseIn) {
        // Returning 0 keeps the superclass death rotation from tipping the body.
        return 0F;
    }

    /**
     * Any other entity type yields an empty map; the result is an unmodifiable copy holding bone
     * frames plus a model frame under GeckoRendererSources.MODEL_FRAME.
     */
    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof SpiderLungerEntity entity)) return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 4.2f;
        if (!Float.isFinite(visualScale)) return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);
        // Sitting also disables limb swing below.
        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        // On a living vehicle, body yaw is rebuilt from the vehicle, and when clamped exceeds 50
        // in magnitude (2500 is 50 squared) a fifth of it is added back. For example, clamped 60
        // gives 3600 > 2500, so the net head yaw becomes 0.8 × 60 = 48.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85F, 85F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500F) bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        // A sleeping entity with a bed direction is shifted against that direction's x and z steps
        // by the Pose.STANDING value less 0.1.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
                stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
            }
        }
        // Goes through the applyRotations override below, so exported frames use the same yaw as
        // the drawn model.
        this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animations are evaluated only when no IK pose has been evaluated for the entity;
        // otherwise bones keep the pose they already hold.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0F;
            float limbAmount = 0F;
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_()) limbSwing *= 3F;
                limbAmount = Math.min(1F, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // The entity counts as moving only with a nonzero limb amount and a mean absolute x/z
            // velocity at or above the threshold; velocity (0.03, 0, 0.01) gives 0.02.
            boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F) >= this.getMotionAnimThreshold(entity)
                    && limbAmount != 0F;
            AnimationState<SpiderLungerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // Extra state data is added before handleAnimations so the animation pass sees it.
            this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
            this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        }
        // This 0.01 shift comes after animation and before any frame is read, so every frame
        // includes it.
        stack.m_252880_(0F, 0.01f, 0F);
        LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        // Frames with non-finite values are left out of the result.
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        // A null requested set records every visited bone, and a null selected set visits the
        // whole tree.
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName,
                GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            // The same 1024-entry cap is checked inside the walk.
            if (result.size() >= 1024) break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    /**
     * Depth-first walk that applies each bone's translate, pivot, rotate and scale onto the shared
     * stack and records frames for requested bones. It then undoes the pivot and recurses into the
     * children. It stops at 1024 entries or depth over 128, and skips bones outside selected. The
     * push before try and the pop in finally keep the stack balanced on early return or exception,
     * so each sibling starts from its parent's transform.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth,
            Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
            return;
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                org.joml.Matrix4f m = stack.m_85850_().m_252922_();
                // The frame origin is the image of (0,0,0), and each axis is a unit vector's image
                // minus that point, so axes carry rotation and scale but no translation; with only
                // the 4.2 stack scale, each axis has length 4.2.
                org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
                org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
                org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
                        new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
                        new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite()) result.put(bone.getName(), frame);
            }
            // Children start from the parent's transform with the pivot offset removed, as in the
            // normal draw.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024) return;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

    /**
     * Lets the entity substitute its own sampled yaw for the yaw that would otherwise be used.
     */
    private float ultimateVisualYaw(SpiderLungerEntity entity, float partialTick, float vanillaYaw) {
        float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
        return yaw;
    }

    @Override
    protected void applyRotations(SpiderLungerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
        super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack stack, SpiderLungerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
            VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Saved values are restored in finally, so an inner draw leaves the outer draw's capture
        // and flag intact.
        AnimatedWorldMesh.Capture previous = gpuCapture;
        gpuCapture = null;
        boolean previousShaderCache = useShaderBoneCache;
        useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
        // enterDraw gets null on re-renders; its result goes back to restoreDraw in finally.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
        try {
            // Capture is tried only on a first pass with a render type, outside any glow pass, and
            // when AnimatedWorldMesh.available holds; a null mesh leaves the normal path.
            if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
                ResourceLocation texture = this.m_5478_(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null)
                    gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            // After the superclass pass has sampled every bone, the capture is submitted once;
            // buffers must be a MultiBufferSource.BufferSource for the cast.
            if (gpuCapture != null)
                gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
        } finally {
            gpuCapture = previous;
            useShaderBoneCache = previousShaderCache;
            AnimationGroundSupport.restoreDraw(ground);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices,
            int light, int overlay, float red, float green, float blue, float alpha) {
        // With a capture active, the bone's current matrix is sampled and no vertices are emitted.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, stack);
            return;
        }
        // If renderBone returns false, the default per-bone drawing runs.
        if (this.useShaderBoneCache
                && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    /**
     * Gives the model's bounds scaled by 4.2 on each axis, or a zeroed three-element array for
     * other entity types.
     */
    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        if (raw instanceof SpiderLungerEntity entity) {
            double scale = 4.2d;
            BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
        }
        return new double[3];
    }

    /**
     * Runs draw with the mask set and restores the previous mask even if draw throws, so nested
     * passes see the outer mask again.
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
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Cubes hidden under the glow mask are skipped; the rest go to CubeGeometrySupport,
        // falling back to the superclass when it returns false.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
