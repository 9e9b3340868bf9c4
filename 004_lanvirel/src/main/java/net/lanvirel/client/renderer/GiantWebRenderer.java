package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.GiantWebEntity;
import net.lanvirel.entity.model.GiantWebModel;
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

/**
 * GeckoLib renderer for the giant web. It also rebuilds bone poses off-screen so other code can
 * read per-bone world frames and the model's default bounds.
 */
public class GiantWebRenderer extends GeoEntityRenderer<GiantWebEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;
    public GiantWebRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new GiantWebModel());
        this.shadowRadius = 0f;
    }

    @Override
    public RenderType getRenderType(GiantWebEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // An invisible entity keeps the parent's render type. Otherwise the entity texture is
        // drawn cutout with no face culling.
        return animatable.isInvisible() ? super.getRenderType(animatable, texture, bufferSource, partialTick) : RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, GiantWebEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        float overrideHeight = 1.7f;
        float overrideWidth = 1.7f;
        // Both scales are reset to 1.7 on every pass. Keep them equal to visualScale in
        // geckoRendererBones and the scale in geckoRendererDefaultBounds, or the frames and bounds
        // drift from the drawn model.
        this.scaleHeight = overrideHeight;
        this.scaleWidth = overrideWidth;
        float previewScale = entity.geckoPreviewScale();
        // Applied only on the first pass, so re-render passes on the same stack don't compound it.
        // A scale of exactly 1 skips the call.
        if (!isReRender && previewScale != 1F)
            poseStack.scale(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        if (!(rawEntity instanceof GiantWebEntity entity))
            return Map.of();
        BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        PoseStack stack = new PoseStack();
        float visualScale = 1.7F;
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.scale(visualScale, visualScale, visualScale);
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null && entity.getVehicle().shouldRiderSit();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // When riding, the body follows the vehicle and the head may turn at most 85 degrees from
        // it. Past 50 degrees (2500 = 50²) the body turns a further 20% toward the head. Example:
        // head 100, vehicle 0 gives clamped 85 and body 15, then body 15 + 17 = 32, so netHeadYaw
        // is 68.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85F, 85F);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500F)
                bodyYaw += clamped * 0.2F;
            netHeadYaw = headYaw - bodyYaw;
        }
        if (entity.getPose() == Pose.SLEEPING) {
            Direction bed = entity.getBedOrientation();
            if (bed != null) {
                // A sleeping entity is shifted toward the bed's side by its standing eye height
                // minus 0.1.
                float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
                stack.translate(-bed.getStepX() * offset, 0F, -bed.getStepZ() * offset);
            }
        }
        this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick);
        float limbSwing = 0F;
        float limbAmount = 0F;
        // Limb motion only applies when not seated and alive. Babies swing three times as fast,
        // and the amount is capped at 1.
        if (!shouldSit && entity.isAlive()) {
            limbAmount = entity.walkAnimation.speed(partialTick);
            limbSwing = entity.walkAnimation.position(partialTick);
            if (entity.isBaby())
                limbSwing *= 3F;
            limbAmount = Math.min(1F, limbAmount);
        }
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        Vec3 velocity = entity.getDeltaMovement();
        // Counts as moving only if the mean horizontal speed reaches the threshold and the limbs
        // are actually swinging.
        boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2F >= this.getMotionAnimThreshold(entity) && limbAmount != 0F;
        AnimationState<GiantWebEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
        state.setData(DataTickets.TICK, entity.getTick(entity));
        state.setData(DataTickets.ENTITY, entity);
        state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
        // These calls set the bone transforms that the walk below reads, so they must run before
        // it.
        this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
        this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
        stack.translate(0F, 0.01F, 0F);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The stack starts at the origin, so bone positions are offsets added to this interpolated
        // world position.
        Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // The walk skips any bone outside selected, so selected must contain the ancestors of
        // every requested bone or those bones are never reached.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        // Map.copyOf does not keep the LinkedHashMap's insertion order, so callers should not rely
        // on ordering.
        return Map.copyOf(result);
    }

    /**
     * Depth-first walk, bounded by depth 128 and 1024 results. A null requested or selected set
     * means every bone. Push and pop sit in try/finally so the stack stays balanced on any exit.
     */
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        if (result.size() >= 1024 || depth > 128)
            return;
        if (selected != null && !selected.contains(bone))
            return;
        stack.pushPose();
        try {
            // Same order as GeckoLib's own bone rendering. The frame is read here, at the pivot,
            // before moving away from it for the children.
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            if (requested == null || requested.contains(bone.getName())) {
                Matrix4f m = stack.last().pose();
                Vector3f p = m.transformPosition(new Vector3f());
                // Axes are the images of unit points minus the pivot image, so they carry scale.
                // With no bone rotation or scale, each axis has length 1.7.
                Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
                Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
                Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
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
            stack.popPose();
        }
    }

    @Override
    public void actuallyRender(PoseStack stack, GiantWebEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // The previous capture is restored in finally, so a nested render or an exception can't
        // leave a stale capture behind.
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        try {
            // Capture happens only on the first pass. While it is set, super.actuallyRender
            // samples bones rather than emitting vertices, and submit then draws them. buffers
            // must be a BufferSource whenever a mesh was selected.
            if (!reRender && AnimatedWorldMesh.available() && type != null) {
                ResourceLocation texture = getTextureLocation(entity);
                AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
                if (mesh != null)
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
            }
            super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
            if (this.gpuCapture != null)
                this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
        } finally {
            this.gpuCapture = previous;
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        if (this.gpuCapture != null) {
            this.gpuCapture.sample(bone, stack);
            return;
        }
        // Only used while no glow mask is active. A false return falls through to GeckoLib's cube
        // path.
        if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // A three-element array of zeros for any other entity type.
        if (!(raw instanceof GiantWebEntity entity))
            return new double[3];
        double scale = 1.7D;
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * The mask is active only while draw runs and is restored even if draw throws, so passes can
     * nest.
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
    public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // During a glow pass, cubes the mask marks as not visible are dropped.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
            return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
        super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
    }
}
