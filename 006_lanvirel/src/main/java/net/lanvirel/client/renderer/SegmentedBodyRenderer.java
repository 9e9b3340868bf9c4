/*
 * Renders the segmented body entity through GeckoLib and also exposes its bone poses and bounds to
 * other renderer code. One scale from SegmentedHeadEntityVisualScaleProcedure drives drawing, bone
 * sampling and bounds alike. geckoRendererBones rebuilds the render-time pose on a fresh
 * PoseStack, runs the animation if needed, then walks the baked bone tree recording world-space
 * frames. actuallyRender, renderCubesOfBone and renderCube share the per-draw fields gpuCapture,
 * useShaderBoneCache and geckoGlowMask, which are set before each draw and restored after it so
 * nested draws keep their own state.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.SegmentedBodyEntity;
import net.lanvirel.entity.model.SegmentedBodyModel;
import net.lanvirel.procedures.SegmentedHeadEntityVisualScaleProcedure;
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

public class SegmentedBodyRenderer extends GeoEntityRenderer<SegmentedBodyEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Capture for the draw in progress; while non-null, renderCubesOfBone samples bones into it
	 * instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Decided afresh in each actuallyRender call and restored when it returns; when true,
	 * renderCubesOfBone tries CubeGeometrySupport.renderBone first.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw; that turns off GPU capture and the shader
	 * bone cache and makes renderCube filter cubes by the mask.
	 */
	private ResourceLocation geckoGlowMask;

	public SegmentedBodyRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SegmentedBodyModel());
		this.f_114477_ = 0.9f;
	}

	@Override
	public RenderType getRenderType(SegmentedBodyEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SegmentedBodyEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		net.minecraft.world.entity.Entity procedureEntity = entity;
		// The same factor feeds both height and width scale, so the body scales uniformly.
		float scale = (float) SegmentedHeadEntityVisualScaleProcedure.execute(procedureEntity);
		scaleHeight = scale;
		scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Only non-re-render passes apply the preview factor, so a re-render does not multiply it
		// in a second time.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SegmentedBodyEntity entityLivingBaseIn) {
		// A zero maximum means applyRotations adds no death tilt.
		return 0;
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields an empty map rather than an error.
		if (!(rawEntity instanceof SegmentedBodyEntity entity))
			return java.util.Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Frames are built on this private stack in model space; the interpolated origin is added
		// to each position afterwards.
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		net.minecraft.world.entity.Entity procedureEntity = entity;
		float visualScale = (float) SegmentedHeadEntityVisualScaleProcedure.execute(procedureEntity);
		// A NaN or infinite scale would spoil every matrix, so no frames are produced at all.
		if (!Float.isFinite(visualScale))
			return java.util.Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// On a living vehicle, body yaw follows the vehicle and head yaw is kept within 85
			// degrees; e.g. head 100 and vehicle body 0 give clamped 85 and body 15, then since 85
			// squared exceeds 2500 the body gains 17 to reach 32, leaving net head yaw 68.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// For a sleeper with a bed direction, the stack shifts against that direction's x
				// and z steps by the standing m_20236_ value minus 0.1.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		// Age plus partialTick gives the interpolated tick that applyRotations expects.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// The animation is evaluated here only when no IK pose has already been evaluated;
		// otherwise bones are read as they already stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			// Limb values stay zero when seated or when m_6084_ is false; otherwise the swing
			// triples when m_6162_ holds and the amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving needs the mean of the absolute x and z velocities to reach the threshold and
			// a non-zero limb amount; e.g. velocity x 0.02, z -0.04 averages 0.03.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F
					>= this.getMotionAnimThreshold(entity)
					&& limbAmount != 0.0F;
			AnimationState<SegmentedBodyEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick,
					moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Position interpolated between the previous-tick fields and the current position; every
		// frame position is offset from it.
		Vec3 origin = new Vec3(net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// geckoRendererWalk records every bone when requested is null and walks every bone when
		// selected is null.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-entry cap bounds the map for large models and is checked again inside the
			// walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an immutable map whose iteration order is unspecified, so the
		// LinkedHashMap order is not kept.
		return java.util.Map.copyOf(result);
	}

	/**
	 * Depth-first walk that applies each bone's transforms in GeckoLib's render order, records a
	 * frame for requested bones, and recurses into children.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested,
			java.util.Set<?> selected) {
		// A bone outside a non-null selected set is skipped along with its whole subtree.
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// Push and pop in try/finally keep the caller's stack balanced even if a transform throws,
		// so each sibling starts from the parent's matrix.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.m_85850_().m_252922_();
				// Axes are images of unit points minus the image of the origin, so they carry
				// rotation and scale but not translation; a bone scaled by 2 gets an x axis of
				// length 2.
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Non-finite frames are dropped rather than recorded.
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Undoing the pivot before the children mirrors GeckoLib's recursive rendering, since
			// child transforms start from the parent's un-pivoted matrix.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SegmentedBodyEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
			int overlay, float red, float green, float blue, float alpha) {
		// Previous values are saved and restored in finally so a nested draw cannot leave its
		// capture or flag behind for the outer one.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// Only first-pass draws with a type, outside a glow pass and with Iris entity buffers in
		// use, may use the shader bone cache.
		useShaderBoneCache = !reRender && type != null
				&& geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null; whatever enterDraw returns is handed back to restoreDraw in
		// finally.
		Entity ground = AnimationGroundSupport
				.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null
					&& geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// The capture's flag records whether the draw type equals RenderType.m_110473_ for
				// this texture.
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
					red, green, blue, alpha);
			// During the super call renderCubesOfBone sampled bones into the capture, which is
			// submitted once afterwards; buffers must be a MultiBufferSource.BufferSource or the
			// cast throws ClassCastException.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue,
						alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// With a capture active, only the bone's pose is sampled and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// GeckoLib's own cube rendering runs when the cache is off or renderBone returns false.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green,
				blue, alpha)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Any other entity type gets three zeros.
		if (!(raw instanceof SegmentedBodyEntity entity)) return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// The same uniform scale used for drawing is applied to the unscaled model bounds on all
		// three axes.
		double scale = SegmentedHeadEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(
				ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The mask holds only while draw runs and the prior value returns even if draw throws, so
	 * nested passes unwind correctly.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		net.minecraft.resources.ResourceLocation before = geckoGlowMask;
		try { geckoGlowMask = texture; draw.run(); } finally { geckoGlowMask = before; }
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// In a glow pass, cubes that GlowMaskSupport reports not visible are skipped; the rest go
		// to CubeGeometrySupport first, and to GeckoLib only if it returns false.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
