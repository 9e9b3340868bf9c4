/*
 * Draws the locust landscourge entity through GeckoLib and also gives other code its posed bones
 * and model bounds. A draw scales the pose by BloodWormEntityVisualScaleProcedure and the entity's
 * preview scale. Each bone is then either sampled into an AnimatedWorldMesh capture, drawn through
 * CubeGeometrySupport, or drawn by GeckoLib. geckoRendererBones rebuilds the pose on a fresh
 * PoseStack outside the draw, runs the animation itself when needed, and walks the bone tree into
 * world-space frames. gpuCapture, useShaderBoneCache and geckoGlowMask hold per-call state, and
 * each is restored in a finally block so nested draws give their caller's values back.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.LocustLandscourgeEntity;
import net.lanvirel.entity.model.LocustLandscourgeModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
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

public class LocustLandscourgeRenderer extends GeoEntityRenderer<LocustLandscourgeEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * When non-null, renderCubesOfBone samples bones into this capture instead of writing
	 * vertices, and actuallyRender submits it after GeckoLib has visited every bone.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Lets renderCubesOfBone try CubeGeometrySupport.renderBone first; it is set only for a
	 * first-pass draw with a render type, no glow mask and
	 * AnimatedWorldMesh.usesIrisEntityBuffers().
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs; it turns off the GPU capture and the bone cache and
	 * filters cubes through GlowMaskSupport.visible.
	 */
	private ResourceLocation geckoGlowMask;

	public LocustLandscourgeRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new LocustLandscourgeModel());
		this.f_114477_ = 0.1F;
	}

	@Override
	public RenderType getRenderType(LocustLandscourgeEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_() holds, GeckoLib picks the type; otherwise RenderType.m_110473_ of the
		// entity texture is used, which actuallyRender later compares against.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, LocustLandscourgeEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		Level world = entity.m_9236_();
		float scale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		// The same value goes into both inherited scale fields, so width and height stay in
		// proportion.
		scaleHeight = scale;
		scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview factor is applied only on the first pass, not on re-render passes, and is
		// skipped at exactly 1 because it would change nothing.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(LocustLandscourgeEntity entityLivingBaseIn) {
		// Returning 0 gives the dying entity no extra death tilt in GeckoLib's applyRotations.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types get an empty map rather than an exception.
		if (!(rawEntity instanceof LocustLandscourgeEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		Level world = entity.m_9236_();
		float visualScale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		// A NaN or infinite scale would poison every frame, so no frames are returned at all.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		// Sitting needs m_20159_() and a vehicle from m_20202_() whose shouldRiderSit() is true.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		// netHeadYaw is the head's yaw relative to the interpolated body yaw.
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle the body follows the vehicle and the head offset is wrapped and
		// clamped to ±85. Past 50 degrees (2500 is 50 squared) the body turns a further 20%.
		// Example: head 100 and vehicle 0 give a clamp of 85 and a body of 15, then 15 + 17 = 32,
		// so netHeadYaw is 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// The pose is shifted against the bed direction's x and z steps by
				// m_20236_(STANDING) minus 0.1.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		// This call goes through the override below, so these frames get the same
		// ultimateVisualYaw as a real draw; age is ticks plus the partial tick.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// If an IK pose has already been evaluated, the bones keep it and no animation is run
		// here.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			// Limb values stay 0 when sitting or when m_6084_() is false. They are tripled in
			// swing when m_6162_() holds, and the amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Movement is the mean of |vx| and |vz|; for example, 0.03 and 0.01 give 0.02, which
			// must reach the threshold while limbAmount is non-zero.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this
					.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<LocustLandscourgeEntity> state = new AnimationState<>(entity, limbSwing, limbAmount,
					partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Yaw and pitch are negated when passed to EntityModelData.
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			// Extra state data is added before handleAnimations so the controllers can read it.
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// This offset comes after the scale and rotations, so it is scaled and turned with them
		// and moves every recorded frame.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames hold positions relative to the stack, and each is added to this interpolated
		// entity position.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// A null requested set records every bone, and a null selected set prunes none.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone rootBone : sourceModel.topLevelBones()) {
			// The cap counts the model frame too, so at most 1024 entries are returned.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, rootBone, origin, result, 0, requested, selected);
		}
		// The result is an unmodifiable copy of the collected frames.
		return Map.copyOf(result);
	}

	// Walks the bone tree, recording a world-space frame per requested bone; capped at 1024 bones and depth 128.
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested,
			java.util.Set<?> selected) {
		// A pruned bone is skipped together with its whole subtree.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The push here and the pop in the finally block keep each bone's transforms local to that
		// bone and its children, even if an exception is thrown.
		stack.m_85836_();
		try {
			// Translate, pivot, rotate and scale run in GeckoLib's own order so the frames line up
			// with the drawn cubes.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				// Each axis is a transformed unit point minus the origin, so it carries scale; a
				// bone scaled by 2 gives an x axis of (2,0,0).
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_((double) p.x, (double) p.y, (double) p.z),
						new Vec3((double) (x.x - p.x), (double) (x.y - p.y), (double) (x.z - p.z)),
						new Vec3((double) (y.x - p.x), (double) (y.y - p.y), (double) (y.z - p.z)),
						new Vec3((double) (z.x - p.x), (double) (z.y - p.y), (double) (z.z - p.z)));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children, so they start from this bone's
			// transform without its pivot.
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

	private float ultimateVisualYaw(LocustLandscourgeEntity entity, float partialTick, float vanillaYaw) {
		// The entity may replace the body yaw it is given with its own sampled yaw.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(LocustLandscourgeEntity entity, PoseStack stack, float age, float bodyYaw,
			float partialTick) {
		// Draws and geckoRendererBones both reach this override, so they rotate by the same yaw.
		super.applyRotations(entity, stack, age, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, LocustLandscourgeEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, float red, float green, float blue,
			float alpha) {
		// The previous capture is saved and cleared, so a nested draw cannot sample into its
		// caller's capture.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null to enterDraw; the returned entity is handed back in the
		// finally block.
		net.minecraft.world.entity.Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// A capture is only tried on the first pass, when AnimatedWorldMesh is available, a
			// type exists and no glow mask is active.
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
					red, green, blue, alpha);
			// Sampling is done by now; buffers must be a MultiBufferSource.BufferSource or this
			// cast throws.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue,
						alpha);
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// While capturing, bones are only sampled and no vertices are written.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// renderBone returns true when it drew the bone; false falls through to GeckoLib.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(
				bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green,
				blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entities get three zero extents.
		if (!(raw instanceof LocustLandscourgeEntity entity))
			return new double[3];
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		entity.m_9236_();
		// The bounds use the same scale procedure as drawing, but not the preview scale.
		double scale = BloodWormEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The mask lasts only while draw runs, and the earlier mask comes back even if draw throws, so
	 * nested passes unwind correctly.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// Cubes that the mask hides are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport drew the cube, so GeckoLib must not draw it
		// again.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
