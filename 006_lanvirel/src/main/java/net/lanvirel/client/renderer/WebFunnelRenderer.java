/*
 * Renders the web funnel through GeckoLib at a fixed 1.3 scale and also exposes per-bone
 * world-space frames and default bounds to other client code. geckoRendererBones rebuilds the pose
 * the renderer would use off-screen: it replays yaw, sitting, sleeping and rotation steps, runs
 * animations if no IK pose is already evaluated, then walks the bone tree, recording a frame per
 * requested bone. actuallyRender, renderCubesOfBone and renderCube share the gpuCapture,
 * useShaderBoneCache and geckoGlowMask fields, which geckoGlowPass and actuallyRender set for the
 * length of one draw and then restore.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.WebFunnelEntity;
import net.lanvirel.entity.model.WebFunnelModel;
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

public class WebFunnelRenderer extends GeoEntityRenderer<WebFunnelEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender, and then bone cubes are sampled into the captured mesh
	 * instead of being emitted vertex by vertex.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Set only while geckoGlowPass runs its draw; while set, the GPU capture and shader bone cache
	 * stay off and cubes are filtered by GlowMaskSupport.
	 */
	private ResourceLocation geckoGlowMask;

	public WebFunnelRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new WebFunnelModel());
		f_114477_ = 1f;
	}

	@Override
	public RenderType getRenderType(WebFunnelEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_() is true the GeckoLib default type is kept; otherwise the type is rebuilt
		// from the entity's texture with RenderType.m_110473_.
		return animatable.m_20145_() ? super.getRenderType(animatable, texture, bufferSource, partialTick) : RenderType.m_110473_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, WebFunnelEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float actualScale = 1.3F;
		this.scaleWidth = actualScale;
		this.scaleHeight = actualScale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass and only when it differs from 1, so a re-render does not
		// compound the preview scale on the same stack.
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof WebFunnelEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float actualScale = 1.3F;
		if (!Float.isFinite(actualScale))
			return Map.of();
		stack.m_85841_(actualScale, actualScale, actualScale);
		// Sitting needs all three checks; the vehicle's shouldRiderSit decides it last.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingentity) {
			bodyYaw = Mth.m_14189_(partialTick, livingentity.f_20884_, livingentity.f_20883_);
			float clampedYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clampedYaw;
			// Past 50 degrees of clamped yaw (50 squared is 2500), the body turns a further fifth
			// toward the head: with clampedYaw 60, bodyYaw gains 12 and netHeadYaw drops from 60
			// to 48.
			if (clampedYaw * clampedYaw > 2500f)
				bodyYaw += clampedYaw * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction standingDirection = entity.m_21259_();
			if (standingDirection != null) {
				float eyeHeight = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-standingDirection.m_122429_() * eyeHeight, 0.0F, -standingDirection.m_122431_() * eyeHeight);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// When an IK pose has already been evaluated for this entity, the bones keep that state
		// and animations are not run again here.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbSwingAmount = 0f;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				// The swing amount is capped at 1 before it feeds the animation state.
				if (limbSwingAmount > 1f)
					limbSwingAmount = 1f;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of horizontal speeds reaches the threshold and the swing
			// amount is non-zero; with x 0.1 and z -0.04 the mean is 0.07.
			boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<WebFunnelEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			// Yaw and pitch are negated before being handed to the model data.
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState);
		}
		stack.m_252880_(0, 0.01f, 0);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// World origin interpolated by partialTick between the previous and current position;
		// every bone position is offset from it.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// A non-finite model frame is dropped rather than stored.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Narrows the walk to the bones on paths toward the requested names, so unrelated branches
		// are never transformed.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries, checked before each root as well as inside the
			// walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that applies each bone's transform in GeckoLib's order (translate, pivot,
	 * rotate, scale) and records a frame at the pivot. Recursion stops past depth 128, at 1024
	 * entries, or at a bone outside a non-null selected set; a null requested set records every
	 * visited bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Every push is matched by the pop in finally, so early returns and exceptions leave the
		// caller's stack depth unchanged.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Axes are the transformed unit points minus the transformed origin, so their
				// lengths carry the accumulated scale: with only the 1.3 scale, each axis has
				// length 1.3.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot before recursing gives children the parent's full transform
			// without the pivot offset, as in normal rendering.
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

	@Override
	public void actuallyRender(PoseStack stack, WebFunnelEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The fields are saved and restored in finally, so a nested or failing render cannot leave
		// a capture or cache flag active for the next draw.
		var previous = this.gpuCapture;
		this.gpuCapture = null;
		var previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null, so ground support is entered only for the main pass.
		Entity previousGroundEntity = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// A GPU mesh is chosen only for a first pass with a render type, no glow mask and
			// AnimatedWorldMesh available; if select returns null, normal rendering proceeds.
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				this.gpuCapture = mesh == null ? null : new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submission happens after super has walked all bones, so the capture holds every
			// sampled pose; buffers must be a MultiBufferSource.BufferSource whenever a capture
			// exists.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(previousGroundEntity);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Three tiers in order: sample into the GPU capture, let the shader bone cache draw the
		// whole bone, else draw cubes through GeckoLib.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof WebFunnelEntity entity))
			return new double[3];
		double bakedScale = 1.3;
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The baked model's bounds are scaled by 1.3 on every axis, matching the render scale used
		// in preRender.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), bakedScale, bakedScale, bakedScale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored afterward, so nested glow passes unwind correctly.
		var before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes that GlowMaskSupport reports as not visible are skipped
		// entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
