/*
 * Renders the mosquito entity through GeckoLib and also exposes its bone poses and model bounds to
 * outside callers. actuallyRender, renderCubesOfBone and renderCube share three per-draw fields:
 * an optional GPU mesh capture, a shader bone-cache flag and a glow-mask texture. While a capture
 * is active, bones are sampled into it instead of drawn, and it is submitted after GeckoLib's
 * pass. geckoRendererBones rebuilds the same pose off-screen on a fresh PoseStack and returns a
 * world-space frame per bone.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.MosquitoMorbidityEntity;
import net.lanvirel.entity.model.MosquitoMorbidityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MosquitoMorbidityRenderer extends GeoEntityRenderer<MosquitoMorbidityEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	private ResourceLocation geckoGlowMask;
	public MosquitoMorbidityRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new MosquitoMorbidityModel());
		// Sets the inherited field f_114477_ to 0.2 once per renderer instance.
		this.f_114477_ = 0.2f;
	}

	@Override
	public RenderType getRenderType(MosquitoMorbidityEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, GeckoLib's default type is used; otherwise the type comes from
		// m_110473_ applied to this entity's texture.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110473_(m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, MosquitoMorbidityEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue,
						  float alpha) {
		// The 0.9 scale is written on every call, so it is the same value geckoRendererBones and
		// geckoRendererDefaultBounds hard-code.
		float scale = 0.9F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is pushed only on the first, non-re-render pass, and a value of
		// exactly 1.0 skips the call since it would change nothing.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(MosquitoMorbidityEntity entityLivingBaseIn) {
		// Zero gives the inherited death rotation an angle of 0 degrees.
		return 0F;
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		// Other entity types get an empty map, never null.
		if (!(rawEntity instanceof MosquitoMorbidityEntity entity)) return java.util.Map.of();
		software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 0.9F;
		if (!Float.isFinite(visualScale)) return java.util.Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		// The entity sits only if m_20159_ is true and its vehicle exists and reports
		// shouldRiderSit.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle the body yaw follows the vehicle and head turn is limited to ±85
		// degrees; beyond 50 degrees (2500 = 50²) the body is pulled 20% toward the head. Example:
		// head 100, vehicle 0 gives clamped 85, body 15, then body 15 + 17 = 32 and netHeadYaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = net.minecraft.util.Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = net.minecraft.util.Mth.m_14036_(net.minecraft.util.Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bed = entity.m_21259_();
			if (bed != null) {
				// For a sleeping entity with a bed direction, the pose is shifted opposite that
				// direction by m_20236_(STANDING) minus 0.1.
				float offset = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animation is evaluated here only if no IK pose has already been evaluated for this
		// entity, so an existing pose is not overwritten.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				// When m_6162_ is true the swing phase runs three times faster, and the amount is
				// capped at 1.
				if (entity.m_6162_()) limbSwing *= 3.0F;
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = net.minecraft.util.Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
			// Moving means the mean of |f_82479_| and |f_82481_| reaches the motion threshold and
			// limbAmount is nonzero; for example 0.06 and 0.02 give 0.04.
			boolean moving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			software.bernie.geckolib.core.animation.AnimationState<MosquitoMorbidityEntity> state = new software.bernie.geckolib.core.animation.AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
			state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// A 0.01 upward offset is applied to every frame recorded after this point, including the
		// model frame.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// The origin is the interpolated position for this partial tick, so frames line up with
		// the rendered entity between ticks.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames with non-finite values are dropped rather than stored.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// selectedHierarchy limits the walk to bones related to the requested names; a null set
		// lets the walk visit every bone.
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The returned map is unmodifiable.
		return java.util.Map.copyOf(result);
	}

	// Walks the bone tree, recording world-space frames; capped at 1024 bones and depth 128
	private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.phys.Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		// A null selected set admits every bone.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
		// The push is matched by the pop in finally, so the caller's stack is left unchanged even
		// on an early return or an exception.
		stack.m_85836_();
		try {
			// The bone transforms are applied in GeckoLib's own render order, so the recorded
			// frame matches the drawn bone.
			software.bernie.geckolib.util.RenderUtils.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone; otherwise only named bones get a
			// frame, though unnamed ones are still walked for their children.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.m_85850_().m_252922_();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				// Each axis is the image of a unit point minus the image of the origin, so it
				// carries rotation and scale but not translation.
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Children are visited after this step and before the pop, so each inherits its
			// parent's full transform.
			software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, MosquitoMorbidityEntity entity, software.bernie.geckolib.cache.object.BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Saving and restoring both fields lets nested calls, such as a glow pass or re-render,
		// start clean and hand the outer state back afterwards.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, outside a glow
		// pass, and when AnimatedWorldMesh's entity-buffer check passes.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes register a null entity; whatever enterDraw returns is restored in
		// finally.
		net.minecraft.world.entity.Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				net.minecraft.resources.ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// The capture's flag records whether the type equals the one m_110473_ builds from
				// this texture.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// While super runs, renderCubesOfBone fills the capture instead of drawing; the
			// buffers must then be a BufferSource, or the cast throws.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			// A captured bone is sampled at its current pose and its cubes are not drawn.
			gpuCapture.sample(bone, stack);
			return;
		}
		// If CubeGeometrySupport.renderBone returns false, the bone falls back to GeckoLib's own
		// cube drawing.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// Other entity types get three zeros.
		if (!(raw instanceof MosquitoMorbidityEntity entity)) return new double[3];
		double scale = 0.9;
		software.bernie.geckolib.cache.object.BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Sets the glow mask only while draw runs and restores the previous value even if draw throws,
	 * so nested passes unwind correctly; while set, renderCube filters cubes and actuallyRender
	 * uses neither capture nor shader cache.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		net.minecraft.resources.ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes that GlowMaskSupport reports as not visible are skipped
		// entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// GeckoLib draws the cube only when CubeGeometrySupport.render returns false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
