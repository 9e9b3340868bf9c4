/*
 * Draws the dragonfly dreadnought GeckoLib entity at a fixed scale of 6 and also gives callers
 * outside the draw the world-space frames of its bones and its scaled model bounds.
 * geckoRendererBones rebuilds the draw's pose stack (scale, rotation through the entity's
 * visual-yaw sampler, animation evaluation unless an IK pose exists) and walks the bone tree,
 * recording each requested bone's origin and axes. During a draw, actuallyRender picks for that
 * call whether bones are captured into an AnimatedWorldMesh, drawn through the shader bone cache,
 * or drawn by GeckoLib's cube path; renderCubesOfBone and renderCube read the fields it sets.
 * geckoGlowPass sets a glow mask for the span of a callback, which turns off both special paths
 * and filters cubes. Each piece of per-draw state is saved and restored in finally blocks, so
 * nested draws leave the outer values intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DragonflyDreadnoughtEntity;
import net.lanvirel.entity.model.DragonflyDreadnoughtModel;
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

public class DragonflyDreadnoughtRenderer extends GeoEntityRenderer<DragonflyDreadnoughtEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Non-null only inside actuallyRender, when a capture mesh was selected; while set,
     * renderCubesOfBone samples bone poses instead of emitting vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * Chosen afresh on each actuallyRender call and restored afterwards; it only matters when
     * gpuCapture is null.
     */
    private boolean useShaderBoneCache;

	public DragonflyDreadnoughtRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new DragonflyDreadnoughtModel());
		// Sets the inherited field f_114477_ to 0.1 once, at construction.
		this.f_114477_ = 0.1f;
	}

	@Override
	public RenderType getRenderType(DragonflyDreadnoughtEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ holds, GeckoLib's default render type is used; otherwise the type comes
		// from RenderType.m_110473_ on this renderer's texture for the entity.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

    @Override
    public void preRender(PoseStack poseStack, DragonflyDreadnoughtEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
	    // The factor 6 is set on every pre-render, and geckoRendererBones and
	    // geckoRendererDefaultBounds hard-code the same 6, so bone frames and bounds match the
	    // drawn model only while all three agree.
	    float s = 6;
	    this.scaleHeight = s;
	    this.scaleWidth = s;
        float previewScale = animatable.geckoPreviewScale();
        // The preview factor is applied only on the first pass, not on re-renders, and a factor of
        // exactly 1 skips the call.
        if (!isReRender && previewScale != 1.0F) {
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

	@Override
	protected float getDeathMaxRotation(DragonflyDreadnoughtEntity entityLivingBaseIn) {
		// Returning 0 makes the death rotation that GeckoLib's applyRotations scales by this value
		// come out as no rotation.
		return 0;
	}

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Entities of any other type get an empty map rather than an exception.
        if (!(rawEntity instanceof DragonflyDreadnoughtEntity animatable)) {
            return Map.of();
        }
        BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(animatable));
        PoseStack poseStack = new PoseStack();
        float scale = 6;
        if (!Float.isFinite(scale)) {
            return Map.of();
        }
        poseStack.m_85841_(scale, scale, scale);
        // True only when m_20159_ holds, m_20202_ returns an entity, and that entity reports
        // shouldRiderSit; it also turns off the limb-swing values below.
        boolean isShaking = animatable.m_20159_() && animatable.m_20202_() != null && animatable.m_20202_().shouldRiderSit();
        float animationYaw = Mth.m_14189_(partialTick, animatable.f_20884_, animatable.f_20883_);
        float lookYaw = Mth.m_14189_(partialTick, animatable.f_20886_, animatable.f_20885_);
        // The head yaw is kept relative to the body: the look yaw minus the animation yaw.
        float headYaw = lookYaw - animationYaw;
        // With a living vehicle, the body yaw comes from the vehicle and the head offset is
        // limited to ±85 degrees. Past 50 degrees (2500 is 50 squared) the body turns 20% of the
        // way toward the look direction; for a bounded offset of 70, animationYaw becomes look −
        // 70 + 14, so headYaw ends at 56.
        if (isShaking && animatable.m_20202_() instanceof LivingEntity livingentity) {
            animationYaw = Mth.m_14189_(partialTick, livingentity.f_20884_, livingentity.f_20883_);
            headYaw = lookYaw - animationYaw;
            float boundedRotation = Mth.m_14036_(Mth.m_14177_(headYaw), -85.0f, 85.0f);
            animationYaw = lookYaw - boundedRotation;
            if (boundedRotation * boundedRotation > 2500.0f) {
                animationYaw += boundedRotation * 0.2f;
            }
            headYaw = lookYaw - animationYaw;
        }
        // A sleeping entity with a bed direction is shifted against that direction's x and z
        // steps, scaled by its standing-pose m_20236_ value minus 0.1.
        if (animatable.m_20089_() == Pose.SLEEPING) {
            Direction bedDirection = animatable.m_21259_();
            if (bedDirection != null) {
                float eyeHeight = animatable.m_20236_(Pose.STANDING) - 0.1f;
                poseStack.m_252880_(-bedDirection.m_122429_() * eyeHeight, 0.0f, -bedDirection.m_122431_() * eyeHeight);
            }
        }
        // This goes through the override below, so the frames use the same visual yaw as the drawn
        // model.
        this.applyRotations(animatable, poseStack, animatable.f_19797_ + partialTick, animationYaw, partialTick);
        // Evaluate animations here only when no IK pose has already been computed for this entity
        if (!GeckoRendererSources.hasEvaluatedIkPose(animatable)) {
            // Both stay 0 when riding or when m_6084_ is false, which also makes
            // shouldPlayWalkAnim false.
            float limbSwing = 0.0f;
            float limbSwingAmount = 0.0f;
            if (!isShaking && animatable.m_6084_()) {
                limbSwingAmount = animatable.f_267362_.m_267711_(partialTick);
                limbSwing = animatable.f_267362_.m_267590_(partialTick);
                if (animatable.m_6162_()) {
                    limbSwing *= 3.0f;
                }
                // The swing amount is capped at 1, so faster movement does not make the stride
                // larger.
                if (limbSwingAmount > 1.0f) {
                    limbSwingAmount = 1.0f;
                }
            }
            float headPitch = Mth.m_14179_(partialTick, animatable.f_19860_, animatable.m_146909_());
            Vec3 motion = animatable.m_20184_();
            // The walk flag needs the mean of |x| and |z| motion to reach the threshold and a
            // non-zero swing amount; motion (0.1, 0, 0.04) gives a mean of 0.07.
            boolean shouldPlayWalkAnim = (float)(Math.abs(motion.f_82479_) + Math.abs(motion.f_82481_)) / 2.0f >= getMotionAnimThreshold(animatable) && limbSwingAmount != 0.0f;
            // This state is what handleAnimations reads to pose the baked bones; the walk below
            // then reads those bone values, so this must come before it. Head yaw and pitch are
            // passed negated.
            AnimationState<DragonflyDreadnoughtEntity> animationState = new AnimationState(animatable, limbSwing, limbSwingAmount, partialTick, shouldPlayWalkAnim);
            animationState.setData(DataTickets.TICK, animatable.getTick(animatable));
            animationState.setData(DataTickets.ENTITY, animatable);
            animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(isShaking, animatable.m_6162_(), -headYaw, -headPitch));
            this.getGeoModel().addAdditionalStateData(animatable, this.getInstanceId(animatable), animationState::setData);
            this.getGeoModel().handleAnimations(animatable, this.getInstanceId(animatable), animationState);
        }
        // A fixed 0.01 lift is added to the stack before any frame is taken, so the model frame
        // and every bone frame include it.
        poseStack.m_252880_(0.0f, 0.01f, 0.0f);
        Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
        // The world origin is interpolated with partialTick and added to every frame position,
        // because the pose stack holds only model-relative transforms.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, animatable.f_19790_, animatable.m_20185_()), Mth.m_14139_(partialTick, animatable.f_19791_, animatable.m_20186_()), Mth.m_14139_(partialTick, animatable.f_19792_, animatable.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, origin);
        // A frame is stored only when it is finite; a non-finite one is left out rather than
        // stored.
        if (modelFrame.finite()) {
            frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        }
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Only bones in this set are visited; a bone outside it is skipped together with its whole
        // subtree.
        Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone bone : model.topLevelBones()) {
            // The map is capped at 1024 entries here and inside the walk, which also bounds the
            // work on very large models.
            if (frames.size() >= 1024) break;
            geckoRendererWalk(poseStack, bone, origin, frames, 0, requested, selectedBones);
        }
        // The returned map cannot be modified, and the LinkedHashMap keeps the model frame
        // followed by the bones in walk order.
        return Map.copyOf(frames);
    }

    /**
     * Recursion is stopped at depth 128 and at 1024 frames. A null requestedBones records every
     * visited bone, and a null selectedBones visits every bone.
     */
    private static void geckoRendererWalk(PoseStack pose, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requestedBones, Set<?> selectedBones) {
        if (frames.size() >= 1024 || depth > 128 || selectedBones != null && !selectedBones.contains(bone)) {
            return;
        }
        // The push is paired with the pop in finally, so the stack stays balanced even through the
        // early return inside the child loop.
        pose.m_85836_();
        try {
            // These calls follow GeckoLib's bone render order; the frame is taken before
            // translateAwayFromPivotPoint, so its origin sits at the bone's pivot.
            RenderUtils.translateMatrixToBone(pose, bone);
            RenderUtils.translateToPivotPoint(pose, bone);
            RenderUtils.rotateMatrixAroundBone(pose, bone);
            RenderUtils.scaleMatrixForBone(pose, bone);
            if (requestedBones == null || requestedBones.contains(bone.getName())) {
                Matrix4f matrix = pose.m_85850_().m_252922_();
                // Each axis is a transformed unit point minus the transformed origin, so
                // translation cancels out but rotation and scale stay in. Under the root scale of
                // 6, with unit bone scale, each axis has length 6.
                Vector3f origineTransformee = matrix.transformPosition(new Vector3f());
                Vector3f xTransforme = matrix.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
                Vector3f yTransforme = matrix.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
                Vector3f zTransforme = matrix.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(origineTransformee.x, origineTransformee.y, origineTransformee.z), new Vec3(xTransforme.x - origineTransformee.x, xTransforme.y - origineTransformee.y, xTransforme.z - origineTransformee.z), new Vec3(yTransforme.x - origineTransformee.x, yTransforme.y - origineTransformee.y, yTransforme.z - origineTransformee.z), new Vec3(zTransforme.x - origineTransformee.x, zTransforme.y - origineTransformee.y, zTransforme.z - origineTransformee.z));
                if (frame.finite()) {
                    frames.put(bone.getName(), frame);
                }
            }
            // Children are walked after moving away from the pivot, so each child starts from its
            // parent's full transform, as in a normal draw.
            RenderUtils.translateAwayFromPivotPoint(pose, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (frames.size() >= 1024) {
                    return;
                }
                geckoRendererWalk(pose, child, origin, frames, depth + 1, requestedBones, selectedBones);
            }
        } finally {
            pose.m_85849_();
        }
    }

	private float ultimateVisualYaw(DragonflyDreadnoughtEntity entity, float partialTick, float yaw) {
		// The yaw is handed to the entity's own sampler, and its result replaces the yaw that
		// GeckoLib passes in.
		float visualYaw = entity.ultimateSampleVisualYaw(partialTick, yaw);

		return visualYaw;
	}

	@Override
	protected void applyRotations(DragonflyDreadnoughtEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
		// Both the draw and geckoRendererBones reach super through here, so both get the sampled
		// yaw.
		super.applyRotations(entity, poseStack, ageInTicks, this.ultimateVisualYaw(entity, partialTicks, rotationYaw), partialTicks);
	}

    @Override
    public void actuallyRender(PoseStack poseStack, DragonflyDreadnoughtEntity animatable,
                               BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource,
                               VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                               int packedOverlay, float red, float green, float blue, float alpha) {
        // The previous values are kept so a nested draw, such as a re-render, can restore them in
        // finally.
        var previousCapture = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousBoneCache = this.useShaderBoneCache;
        // The shader bone cache is only used on a first pass, with a non-null render type, outside
        // a glow pass, and when AnimatedWorldMesh.usesIrisEntityBuffers reports true.
        this.useShaderBoneCache = !isReRender && renderType != null
                && geckoGlowMask == null
                && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Re-renders register a null entity for the span of the draw; restoreDraw puts back
        // whatever was registered before.
        var previousEntity = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
        try {
            // Capture is tried only on first passes outside a glow pass; the flag given to Capture
            // records whether renderType equals the m_110473_ type for this texture.
            if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
                var texture = m_5478_(animatable);
                var captureMesh = AnimatedWorldMesh.select(
                        model, animatable, renderType, texture, bufferSource, alpha);
                if (captureMesh != null) {
                    gpuCapture = new AnimatedWorldMesh.Capture(
                            captureMesh, renderType == RenderType.m_110473_(texture));
                }
            }
            // Super calls renderCubesOfBone for each bone, so while gpuCapture is set this pass
            // records bone poses instead of drawing them.
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            // The captured mesh is submitted once, after every bone has been sampled.
            if (gpuCapture != null) {
                gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource,
                        packedLight, packedOverlay, red, green, blue, alpha);
            }
        } finally {
            gpuCapture = previousCapture;
            useShaderBoneCache = previousBoneCache;
            AnimationGroundSupport.restoreDraw(previousEntity);
        }
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
                                  int packedOverlay, float red, float green, float blue, float alpha) {
        // Capture comes first; the shader cache is used only if renderBone reports success, and
        // otherwise GeckoLib draws the cubes.
        if (gpuCapture != null) {
            gpuCapture.sample(bone, poseStack);
            return;
        }
        if (useShaderBoneCache && CubeGeometrySupport.renderBone(
                bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public double[] geckoRendererDefaultBounds(Entity rawEntity) {
        // The bounds are the baked model's bounds scaled by the same factor of 6 that preRender
        // uses; other entity types get three zeros.
        if (rawEntity instanceof DragonflyDreadnoughtEntity animatable) {
            double scale = 6.0;
            BakedGeoModel bakedModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(animatable));
            return ModelBoundsSupport.scaled(ModelBoundsSupport.model(bakedModel), scale, scale, scale);
        }
        return new double[3];
    }

    /**
     * Non-null only during geckoGlowPass; while set, both GPU paths in actuallyRender are off and
     * renderCube filters by the mask.
     */
    private net.minecraft.resources.ResourceLocation geckoGlowMask;

    public void geckoGlowPass(net.minecraft.resources.ResourceLocation glowMask, Runnable renderVisibleCubes) {
        // The old mask is restored in finally, so nested glow passes and exceptions from the
        // callback leave the outer mask in place.
        var previous = geckoGlowMask;
        try {
            geckoGlowMask = glowMask;
            renderVisibleCubes.run();
        } finally {
            geckoGlowMask = previous;
        }
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
                           float red, float green, float blue, float alpha) {
        // During a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
        // skipped entirely.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
            return;
        }
        // The support path draws the cube when it can and returns true; GeckoLib's cube drawing is
        // the fallback.
        if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
            return;
        }
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

}
