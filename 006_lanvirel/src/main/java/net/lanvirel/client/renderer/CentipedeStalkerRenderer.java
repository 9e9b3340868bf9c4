/*
 * Draws the centipede stalker through GeckoLib at a fixed 1.6 scale, and also gives other code
 * bone frames and model bounds. geckoRendererBones rebuilds the entity's pose on a fresh PoseStack
 * and runs the animation step only when no IK pose has been evaluated. It then walks the bone tree
 * depth-first, recording a world-space frame for each requested bone. actuallyRender and
 * geckoGlowPass set per-draw state (gpuCapture, useShaderBoneCache, geckoGlowMask) that
 * renderCubesOfBone and renderCube read. Each saves the previous value and restores it in a
 * finally block, so nested calls unwind in order.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.CentipedeStalkerEntity;
import net.lanvirel.entity.model.CentipedeStalkerModel;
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

public class CentipedeStalkerRenderer extends GeoEntityRenderer<CentipedeStalkerEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public CentipedeStalkerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new CentipedeStalkerModel());
		this.f_114477_ = 0f;
	}

	/**
	 * When the m_20145_ check holds, the GeckoLib default type is kept; otherwise the type is
	 * built by m_110458_ from this renderer's texture.
	 */
	@Override
	public RenderType getRenderType(CentipedeStalkerEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	/**
	 * Both scale fields are reset to 1.6 on every pass. The preview scale touches the stack only
	 * outside re-renders and only when it differs from 1.
	 */
	@Override
	public void preRender(PoseStack poseStack, CentipedeStalkerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green,
			float blue, float alpha) {
		this.scaleHeight = 1.6f;
		this.scaleWidth = 1.6f;
		float previewScale = entity.geckoPreviewScale();
		if (!isReRender && previewScale != 1.0f) poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Returns an unmodifiable map from bone name to frame, plus an entry under
	 * GeckoRendererSources.MODEL_FRAME; any other entity type gives an empty map. The stack starts
	 * scaled by the same 1.6 used in preRender, so frames match the drawn size.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof CentipedeStalkerEntity entity)) return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 1.6f;
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle, body yaw follows the vehicle, and the head offset is clamped to
		// ±85. Past 50 degrees (2500 is 50 squared) the body turns 20% of the offset toward the
		// head. Example: head 120, vehicle 0 gives clamped 85, body 35+17=52, net head yaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the x and z of the bed direction by the m_20236_
		// value for STANDING less 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		// Uses age plus partialTick as the time, so rotations stay smooth between ticks.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Bones are only re-animated here when no IK pose is present; otherwise their current
		// transforms are read as they are.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbAmount = 0f;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				// The m_6162_ case triples the swing, and the amount is capped at 1.
				if (entity.m_6162_())
					limbSwing *= 3f;
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving needs the mean of |x| and |z| velocity to reach the threshold, and a nonzero
			// limb amount. Example: velocity (0.02, y, 0.04) averages 0.03.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F >= getMotionAnimThreshold(entity) && limbAmount != 0;
			AnimationState<CentipedeStalkerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch go in negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			// Extra state data is added before handleAnimations, so the controllers can read it
			// during this step.
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// The 0.01 lift comes after animation and before any frame is recorded, so every frame
		// includes it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The interpolated entity position is the world origin; each frame position is an offset
		// added to it.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// When bones are requested, the walk is limited to their hierarchy; non-finite frames are
		// never stored.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Pushes a pose and applies the bone's translation, pivot, rotation and scale in GeckoLib's
	 * order. It then leaves the pivot before recursing, so children inherit this bone's transform.
	 * The finally pop keeps the stack balanced even if a child throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Stop at 1024 frames or 128 levels deep, and skip bones outside the selected hierarchy
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null request set records every bone visited.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
				// Each axis is a transformed unit vector minus the transformed origin, so it
				// carries rotation and scale but no translation. Example: a pure (1,2,3)
				// translation gives position origin+(1,2,3) and axes (1,0,0), (0,1,0), (0,0,1).
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x() - p.x, x.y() - p.y, x.z() - p.z), new Vec3(y.x() - p.x, y.y() - p.y, y.z() - p.z),
						new Vec3(z.x() - p.x, z.y() - p.y, z.z() - p.z));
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

	/**
	 * Non-null only inside a first-pass actuallyRender that found a mesh; while set, bones are
	 * sampled into it instead of drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only during a first-pass draw with a type, no glow mask, and usesIrisEntityBuffers.
	 */
	private boolean useShaderBoneCache;

	@Override
	public void actuallyRender(PoseStack stack, CentipedeStalkerEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
			float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The GPU mesh and shader cache are both skipped for re-renders and glow passes.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// The capture flag is true when the type equals m_110473_ of this texture.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// The capture is submitted after super has walked every bone, so it holds all the
			// samples. The buffers must be a BufferSource for the cast.
			if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	/**
	 * A capture takes priority over the shader cache. The default path runs only when neither is
	 * active, or when CubeGeometrySupport.renderBone returns false.
	 */
	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	/**
	 * Model bounds scaled by 1.6 on every axis; other entity types get three zeros.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof CentipedeStalkerEntity entity) {
			double scale = 1.6;
			BakedGeoModel baked = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(baked), scale, scale, scale);
		}
		return new double[3];
	}

	/**
	 * Non-null only inside geckoGlowPass.
	 */
	private ResourceLocation geckoGlowMask;

	/**
	 * Runs draw with this texture as the glow mask, then puts back the previous mask even if draw
	 * throws.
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

	/**
	 * Under a glow mask, cubes that GlowMaskSupport reports as not visible are skipped.
	 * CubeGeometrySupport may draw the cube itself; otherwise GeckoLib draws it.
	 */
	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
