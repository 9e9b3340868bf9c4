/*
 * Draws a GeckoLib-animated entity at half scale and also reports its bones' world-space positions
 * and axes and its default bounds to other code. The bone query builds the pose the same way a
 * draw does: scale, vehicle and sleep adjustments, body rotation, then animation evaluation unless
 * an IK pose has already been evaluated. It then walks the bone tree depth-first and records each
 * wanted bone's frame. During a draw, bone cubes go to a GPU mesh capture, a shader bone cache or
 * the default vertex path. The per-draw fields that choose between them are saved and restored
 * around each draw, so nested draws and glow passes keep their own state.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SmallWebEntity;
import net.lanvirel.entity.model.SmallWebModel;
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

public class SmallWebRenderer extends GeoEntityRenderer<SmallWebEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender when a mesh was selected; while it is set, bones are sampled
	 * into it and no vertices are written for them.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Chosen again for each draw, and only consulted when no GPU capture is active.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its callback; a non-null value turns off both the GPU
	 * mesh and the shader cache paths.
	 */
	private ResourceLocation geckoGlowMask;
	public SmallWebRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SmallWebModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(SmallWebEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SmallWebEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// The superclass applies these scale fields. The same 0.5 is hard-coded in
		// geckoRendererBones and geckoRendererDefaultBounds, so changing it here means changing it
		// there too.
		float scale = 0.5f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;

		float previewScale = entity.geckoPreviewScale();
		// Only the first pass applies the preview factor, and a factor of exactly 1 skips the
		// call.
		if (!isReRender && previewScale != 1f) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SmallWebEntity entity)) {
			// Any other entity type gets an empty, immutable map.
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 0.5f;
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Example: head yaw 100 and vehicle body yaw 0 wrap to 100, which is clamped to 85, so
			// body yaw becomes 15. Because 85² = 7225 exceeds 2500 (that is, |clamped| > 50), body
			// yaw gains 17 and becomes 32, which leaves a net head yaw of 68.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0f, 85.0f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0f) {
				bodyYaw += clamped * 0.2f;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// Shifts the model away from the bed direction by the standing eye height minus
				// 0.1.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0f, -bed.m_122431_() * offset);
			}
		}
		// The age argument is the tick count plus the partial tick, which matches what a draw
		// passes.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Re-running the animations here would overwrite bone transforms from an IK pose that has
		// already been evaluated, so that case keeps them as they are.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0f;
			float limbAmount = 0.0f;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3.0f;
				}
				limbAmount = Math.min(1.0f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Averages |x| and |z| velocity against the threshold. For example, vx 0.02 and vz 0
			// average to 0.01. Zero limb amount never counts as moving.
			boolean moving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0f >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0f;
			AnimationState<SmallWebEntity> state = new AnimationState<SmallWebEntity>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are negated before they are stored.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// Raises the model by 0.01 before any frames are read.
		stack.m_252880_(0.0f, 0.01f, 0.0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Non-finite frames are left out of the result instead of being stored.
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The bones needed to reach the requested ones, used to prune the walk.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// 1024 is a hard cap on the number of entries, checked at every level of the walk.
			if (result.size() >= 1024) break;
			SmallWebRenderer.geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Copies into an immutable map, so callers cannot change the result.
		return Map.copyOf(result);
	}

	/**
	 * The walk stops at 1024 entries or at depth 128, and skips any bone outside the selected set.
	 * A null set or null request list allows every bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
			return;
		}
		// The push is matched by the pop in finally, so the stack stays balanced even if a
		// transform throws.
		stack.m_85836_();
		try {
			// Follows GeckoLib's draw order: translate, move to pivot, rotate, scale. The frame is
			// read at the pivot.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// p is the transformed origin. Each axis is a transformed unit point minus p, so
				// it carries rotation and scale. At the root, for example, an axis has length 0.5.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
				Vector3f y = m.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
				Vector3f z = m.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Moving back off the pivot before the children matches how the draw composes child
			// transforms.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) break;
				SmallWebRenderer.geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SmallWebEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// The outer capture and flag are saved here and restored in finally, so a nested call
		// cannot change the caller's state.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		// The shader cache is used only on a first pass, with a render type, outside a glow pass,
		// and when Iris entity buffers are in use.
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null to ground support, and the returned value is restored in finally.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
		if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
			ResourceLocation texture = this.m_5478_(entity);
			AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
			if (mesh != null) {
				// The flag records whether the type equals the one built by m_110473_ for this
				// texture.
				this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
		}
		super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
		// Submission waits until the superclass draw has sampled every bone into the capture.
		if (this.gpuCapture != null) {
			this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		}
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// The capture wins. If the shader cache returns false, the default cube rendering runs.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
		} else if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		} else {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SmallWebEntity entity) {
			double scale = 0.5;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// The model's bounds are scaled by the same 0.5 used in preRender.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Other entity types get an array of three zeros.
		return new double[3];
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = this.geckoGlowMask;
		try {
			// Holding the previous mask and restoring it in finally lets glow passes nest.
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes the mask reports as not visible are skipped. A true return
		// from CubeGeometrySupport means the cube is already drawn.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
