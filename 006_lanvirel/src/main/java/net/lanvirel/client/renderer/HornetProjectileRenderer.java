/*
 * Renders the hornet projectile through a GeckoLib entity renderer, and also answers two queries
 * from other code: a map of world-space bone frames and default model bounds. During a draw,
 * actuallyRender sets per-call state (a GPU capture and a shader-cache flag) that
 * renderCubesOfBone reads to choose how each bone's cubes are emitted, and geckoGlowPass sets a
 * glow texture that actuallyRender and renderCube read. Each of these is restored in a finally
 * block, so nested or re-render calls see the outer values again. The bone-frame query rebuilds
 * the pose stack the renderer would use, animates the model unless an evaluated IK pose already
 * exists, then walks the bone tree recording frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.HornetProjectileEntity;
import net.lanvirel.entity.model.HornetProjectileModel;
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

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class HornetProjectileRenderer extends GeoEntityRenderer<HornetProjectileEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender call; while set, bones are sampled into it instead of
	 * having their cubes drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
    /**
     * True only inside actuallyRender for a first pass with a render type, no glow mask, and Iris
     * entity buffers in use.
     */
    private boolean useShaderBoneCache;
    /**
     * Non-null only while geckoGlowPass runs its callback; it turns off GPU capture and the shader
     * bone cache and filters cubes.
     */
    private ResourceLocation geckoGlowMask;

	public HornetProjectileRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new HornetProjectileModel());
		// Inherited base-renderer field, set to 0.1 for this entity.
		this.f_114477_ = 0.1f;
	}

	@Override
    public RenderType getRenderType(HornetProjectileEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // When m_20145_ is true the default GeckoLib type is kept; otherwise the type comes from
        // RenderType.m_110473_ on the entity texture, which actuallyRender later compares against
        // when building a capture.
        if (animatable.m_20145_())
            return super.getRenderType(animatable, texture, bufferSource, partialTick);
        return RenderType.m_110473_(m_5478_(animatable));
    }

    @Override
    public void preRender(PoseStack poseStack, HornetProjectileEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Scales are reset to 1 every frame, so preview scaling is applied only through the pose
        // stack below and never compounds across frames.
        this.scaleHeight = 1f;
        this.scaleWidth = 1f;
        float previewScale = entity.geckoPreviewScale();
        // Skipped on re-render because the stack already carries the first pass's scale; a scale
        // of exactly 1 skips the call.
        if (!isReRender && previewScale != 1.0f)
            poseStack.m_85841_(previewScale, previewScale, previewScale);
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(HornetProjectileEntity entityLivingBaseIn) {
        // Zero keeps the death rotation from tilting the model.
        return 0.0F;
    }

    @Override
    public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
        // Other entity types get an empty map rather than an exception.
        if (!(rawEntity instanceof HornetProjectileEntity entity))
            return Map.of();

        BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // A fresh stack, so recorded positions are relative to the entity's interpolated origin
        // rather than the camera.
        PoseStack stack = new PoseStack();
        float visualScale = 1.0f;
        if (!Float.isFinite(visualScale))
            return Map.of();
        stack.m_85841_(visualScale, visualScale, visualScale);

        boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        // Head yaw relative to the body; it is stored negated in the model data below.
        float netHeadYaw = headYaw - bodyYaw;
        // When riding a living vehicle, body yaw follows the vehicle and the head is held within
        // 85 degrees of it; beyond 50 degrees (clamped squared above 2500) the body turns a
        // further fifth toward the head. Example: headYaw 100 and vehicle yaw 0 give clamped 85,
        // bodyYaw 15, then 15 + 17 = 32, so netHeadYaw is 68.
        if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
            float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
            bodyYaw = headYaw - clamped;
            if (clamped * clamped > 2500f)
                bodyYaw += clamped * 0.2f;
            netHeadYaw = headYaw - bodyYaw;
        }
        // In the sleeping pose the stack is shifted against the direction from m_21259_, by the
        // standing-pose value of m_20236_ less 0.1; a null direction leaves it unshifted.
        if (entity.m_20089_() == Pose.SLEEPING) {
            Direction bed = entity.m_21259_();
            if (bed != null) {
                float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
                stack.m_252880_(-bed.m_122429_() * offset, 0.0f, -bed.m_122431_() * offset);
            }
        }

        // Age plus partial tick gives a continuous time for the base rotation step, which runs
        // before any bone transform so every frame includes the body orientation.
        applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
        // Animation runs here only when no IK pose has been evaluated, so an existing pose is not
        // overwritten.
        if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
            float limbSwing = 0;
            float limbAmount = 0;
            // Limb values stay 0 when sitting or when m_6084_ is false; for m_6162_ entities the
            // swing runs three times faster, and the amount is capped at 1.
            if (!shouldSit && entity.m_6084_()) {
                limbAmount = entity.f_267362_.m_267711_(partialTick);
                limbSwing = entity.f_267362_.m_267590_(partialTick);
                if (entity.m_6162_())
                    limbSwing *= 3f;
                limbAmount = Math.min(1, limbAmount);
            }
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            Vec3 velocity = entity.m_20184_();
            // Moving needs the mean of the absolute first and third velocity components to reach
            // the motion threshold and a nonzero limb amount; e.g. components 0.02 and -0.04
            // average 0.03.
            boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= getMotionAnimThreshold(entity) && limbAmount != 0;
            AnimationState<HornetProjectileEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            state.setData(DataTickets.ENTITY, entity);
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
            // Extra state data is added before handleAnimations so the model can read it while
            // animating.
            getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
            getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
        }

        // The 0.01 lift is applied after animation and affects every recorded frame, the model
        // frame included.
        stack.m_252880_(0, 0.01f, 0);
        Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
        // The origin is interpolated between previous and current position by partialTick; each
        // bone position is added to it.
        Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
        GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
        // A non-finite model frame is dropped rather than stored.
        if (modelFrame.finite())
            result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
        Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
        // Limits the walk to the hierarchy around the requested bone names; the result is capped
        // at 1024 entries.
        Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
        for (GeoBone root : sourceModel.topLevelBones()) {
            if (result.size() >= 1024)
                break;
            geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
        }
        return Map.copyOf(result);
    }

    // Walks the bone tree, recording world-space frames for requested bones (at most 1024 entries, 128 levels deep).
    private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
        // A null selected set walks every bone; a bone outside it ends its whole branch, since
        // children are reached only through it.
        if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
            return;
        // Pushing here and popping in finally keeps each bone's transforms out of its siblings,
        // even if a transform throws.
        stack.m_85836_();
        try {
            RenderUtils.translateMatrixToBone(stack, bone);
            RenderUtils.translateToPivotPoint(stack, bone);
            RenderUtils.rotateMatrixAroundBone(stack, bone);
            RenderUtils.scaleMatrixForBone(stack, bone);
            // The frame is read after rotation and scale but still at the pivot, so its position
            // is the bone's pivot point.
            if (requested == null || requested.contains(bone.getName())) {
                // Transforming the origin and the three unit points, then subtracting the origin,
                // cancels translation and leaves the bone axes including scale; a bone scale of 2
                // gives axis vectors of length 2.
                Matrix4f m = stack.m_85850_().m_252922_();
                org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
                org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
                org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
                org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
                GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
                if (frame.finite())
                    result.put(bone.getName(), frame);
            }
            // Moving back from the pivot before recursing makes children compose from the parent's
            // bone space.
            RenderUtils.translateAwayFromPivotPoint(stack, bone);
            for (GeoBone child : bone.getChildBones()) {
                if (result.size() >= 1024)
                    break;
                geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
            }
        } finally {
            stack.m_85849_();
        }
    }

	@Override
    public void actuallyRender(PoseStack stack, HornetProjectileEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Outer values are saved so that nested calls, such as glow passes, get them back in the
		// finally block.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; the returned entity is handed back to restoreDraw afterwards.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// The GPU mesh path is tried only on a first pass with a render type and no glow mask;
			// a null mesh leaves normal drawing in place.
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
                ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
                    this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			// During the base render, renderCubesOfBone samples bones into any capture; submit
			// then draws the captured mesh, with buffers cast to a BufferSource.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// With a capture active, bones are only sampled and no vertices are written here.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// When renderBone returns false, drawing falls back to the base per-cube path.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

    @Override
    public double[] geckoRendererDefaultBounds(Entity raw) {
        // Other entity types get three zeros.
        if (!(raw instanceof HornetProjectileEntity entity))
            return new double[3];
        double scale = 1;
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
        // With a scale of 1, the model bounds pass through unchanged.
        return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
    }

    /**
     * Runs draw with the texture as glow mask, then restores the previous mask even on exception,
     * so nested passes unwind correctly.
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
        // During a glow pass, cubes not visible in the mask are skipped; any other cube tries
        // CubeGeometrySupport first and falls back to base rendering when that returns false.
        if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
