/*
 * Draws the termite alate entity through GeckoLib at a fixed fourfold scale, and also exposes its
 * posed bones and scaled model bounds to other code. actuallyRender sets per-draw state (a GPU
 * mesh capture, a shader bone cache flag and a ground-support entity) and restores it in a finally
 * block. During the draw the superclass calls renderCubesOfBone and renderCube, which read that
 * state to choose between sampling into the capture, a cached-geometry path or the default vertex
 * path. geckoRendererBones rebuilds the pose on a fresh PoseStack and walks the bone tree into
 * world-space frames. geckoGlowPass sets a temporary glow mask that turns off both GPU paths and
 * filters cubes.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TermiteTunnelerAlateEntity;
import net.lanvirel.entity.model.TermiteTunnelerAlateModel;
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

public class TermiteTunnelerAlateRenderer extends GeoEntityRenderer<TermiteTunnelerAlateEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside a first-pass actuallyRender call that found a mesh; while set, bones
	 * are sampled into it and emit no vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Like gpuCapture, this is scoped to one actuallyRender call and restored afterwards, so a
	 * nested draw cannot leave it set.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw callback.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;

	public TermiteTunnelerAlateRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TermiteTunnelerAlateModel());
		this.f_114477_ = 0.7F;
	}

	@Override
	public RenderType getRenderType(TermiteTunnelerAlateEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, GeckoLib's default choice is used; otherwise the type comes from
		// RenderType.m_110473_ with the texture from m_5478_.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110473_(this.m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, TermiteTunnelerAlateEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The 4.0 here must match the scale in geckoRendererBones and geckoRendererDefaultBounds,
		// or the exported frames and bounds will drift from what is drawn.
		float scale = 4.0F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// This is skipped on re-render passes, so the preview multiplier is applied once per
		// render rather than once per pass.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TermiteTunnelerAlateEntity entityLivingBaseIn) {
		// With a maximum of zero, the death tilt the superclass derives from this value has no
		// angle.
		return 0.0F;
	}

	/**
	 * Rebuilds the render pose without drawing: scale, body rotation, animation, then a recursive
	 * bone walk, each step mirroring what preRender and applyRotations do. The result maps bone
	 * names, plus the model frame, to world-space frames. A non-matching entity gives an empty
	 * map.
	 */
	@Override public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TermiteTunnelerAlateEntity entity)) return Map.of();
		software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 4.0F;
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		// Sitting requires both a vehicle and that vehicle's shouldRiderSit, and it disables limb
		// swing below.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Example: head yaw 100 and vehicle body yaw 0 clamp to 85, so body becomes 15. Since
			// 85 squared exceeds 2500, 17 more is added, giving body 32 and net head yaw 68.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// While sleeping with a known bed direction, the model shifts against that
				// direction by m_20236_(Pose.STANDING) minus 0.1, on x and z only.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		// This goes through the override below, so the exported pose uses the same visual yaw as
		// the drawn one.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are run here only when no IK pose has been evaluated; otherwise the bones'
		// current state is walked as it stands.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				// When m_6162_ is true, limb swing is tripled; limb amount is capped at 1.
				if (entity.m_6162_()) limbSwing *= 3.0F;
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of the absolute x and z velocity reaches the motion threshold
			// and limb amount is non-zero. Both are zero while sitting, so a sitting entity never
			// counts as moving.
			boolean moving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<TermiteTunnelerAlateEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// The 0.01 lift comes after rotations and before any frame is recorded, so the model frame
		// and every bone frame include it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames are computed relative to the stack and then offset by this interpolated position
		// to place them in the world.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// selected restricts the walk to the bones needed to reach the requested names; the walk
		// itself then records only requested bones.
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected =
				GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName, software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (var root : sourceModel.topLevelBones()) {
			// This stops at 1024 entries in total, the same cap the walk checks.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf gives an immutable map and does not keep the LinkedHashMap insertion order.
		return Map.copyOf(result);
	}

	/**
	 * Recursion stops at depth 128 or 1024 results. A null selected set walks every bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128) return;
		if (selected != null && !selected.contains(bone)) return;
		// The push is paired with the pop in finally, so the caller's stack stays balanced even if
		// a transform throws.
		stack.m_85836_();
		try {
			software.bernie.geckolib.util.RenderUtils.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Axes are the transformed unit vectors minus the transformed origin and are not
				// normalized. Their lengths carry the accumulated scale, for example 4 from the
				// base scale with no bone scaling.
				Vector3f p = m.transformPosition(new Vector3f()), x = m.transformPosition(new Vector3f(1, 0, 0)),
						y = m.transformPosition(new Vector3f(0, 1, 0)), z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// The frame is recorded at the pivot; the offset is undone before children are visited
			// so they start from this bone's transform.
			software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (var child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	private float ultimateVisualYaw(TermiteTunnelerAlateEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(TermiteTunnelerAlateEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		bodyYaw = ultimateVisualYaw(entity, partialTick, bodyYaw);
		super.applyRotations(entity, stack, age, bodyYaw, partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, TermiteTunnelerAlateEntity entity, BakedGeoModel model,
	       RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
	       int overlay, float red, float green, float blue, float alpha) {
		// Previous values are saved so that a nested actuallyRender call restores the outer call's
		// capture and flag.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader cache is used only on the first pass, with a render type, outside a glow
		// pass, and when usesIrisEntityBuffers reports true.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// The flag is true when the type equals the one getRenderType returns in its
				// non-m_20145_ branch.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submission happens after super has visited every bone, so the capture holds the full
			// sampled pose.
			if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
	       float red, float green, float blue, float alpha) {
		// In capture mode the bone's matrix is recorded and no cubes are drawn.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// If renderBone returns false, drawing falls through to the default cube path.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override public double[] geckoRendererDefaultBounds(Entity raw) {
		// A non-matching entity gives three zeros.
		if (!(raw instanceof TermiteTunnelerAlateEntity entity)) return new double[3];
		double s = 4.0;
		software.bernie.geckolib.cache.object.BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Unscaled model bounds are multiplied by 4 on each axis, matching preRender.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), s, s, s);
	}

	/**
	 * The mask is restored in finally, so glow passes can nest and an exception in draw does not
	 * leave the mask set.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
	       float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
		// skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// CubeGeometrySupport draws the cube when it returns true; otherwise the superclass vertex
		// path runs.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
