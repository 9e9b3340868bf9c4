/*
 * Renders a GeckoLib crab larvae model at a size taken from CrabLarvaeEntityVisualScaleProcedure.
 * It also replays that frame's rotations and animations on a separate PoseStack to report
 * world-space frames for bones and a default bounding box. During a draw, bone geometry goes to
 * the first path that applies: an AnimatedWorldMesh capture, then CubeGeometrySupport's cached
 * meshes, then the default GeckoLib cube path. The fields gpuCapture, useShaderBoneCache and
 * geckoGlowMask choose the path; each call that sets them restores the earlier values in a finally
 * block, so nested or failing draws leave them as they were.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.CrabLarvaeEntity;
import net.lanvirel.entity.layer.CrabLarvaeLayer;
import net.lanvirel.entity.model.CrabLarvaeModel;
import net.lanvirel.procedures.CrabLarvaeEntityVisualScaleProcedure;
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

public class CrabLarvaeRenderer extends GeoEntityRenderer<CrabLarvaeEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender; while it is non-null, renderCubesOfBone samples each bone
	 * into it and draws no vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Decided again on every actuallyRender call; when true, renderCubesOfBone first tries
	 * CubeGeometrySupport.renderBone for the whole bone.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw; it turns off both the mesh capture and the
	 * bone cache, and it filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;

	public CrabLarvaeRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new CrabLarvaeModel());
		this.f_114477_ = 1.2f;
		this.addRenderLayer(new CrabLarvaeLayer(this));
	}

	@Override
	public RenderType getRenderType(CrabLarvaeEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the inherited render type is used; otherwise the entity texture
		// goes through RenderType.m_110458_.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, CrabLarvaeEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// scaleHeight and scaleWidth must be set before super.preRender so that the inherited step
		// uses this frame's value.
		float scale = (float) (CrabLarvaeEntityVisualScaleProcedure.execute(entity));
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied on the first pass only, never on re-renders; a value of
		// exactly 1 is skipped because it changes nothing.
		if (!isReRender && previewScale != 1)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(CrabLarvaeEntity entity) {
		// Returning zero means the death rotation adds no turn.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof CrabLarvaeEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float) (CrabLarvaeEntityVisualScaleProcedure.execute(entity));
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body yaw comes from the vehicle and the head offset is
		// clamped to -85..85. Past 50 (2500 is 50 squared) the body turns a further fifth of the
		// offset. Example: a clamped offset of 60 gives bodyYaw = headYaw - 60; since 3600 > 2500
		// it then adds 12, so netHeadYaw is 48.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0f, 85.0f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity with a bed direction is shifted on x and z against that direction, by
		// the standing m_20236_ value minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
			}
		}
		// This calls the override below, so the sampled visual yaw is used here too; the age is
		// f_19797_ plus the partial tick.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are advanced here only if no IK pose has been evaluated for the entity;
		// otherwise the bones keep their current state.
		if (!net.lanvirel.client.renderer.GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbSwingAmount = 0;
			// Limb swing is only read when not sitting and m_6084_ is true; m_6162_ triples the
			// swing, and the amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				if (limbSwingAmount > 1f)
					limbSwingAmount = 1f;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of |x| and |z| velocity reaches the threshold, with a non-zero
			// swing amount; velocity (0.03, 0, -0.01) gives 0.02.
			boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f) >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<CrabLarvaeEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// The head yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// Every reported frame, the model frame included, is lifted by 0.01 on y.
		stack.m_252880_(0f, 0.01f, 0f);
		Map<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Frames are built relative to the pose stack, then offset by this interpolated entity
		// position.
		Vec3 origin = new Vec3(net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = net.lanvirel.client.renderer.GeckoRendererSources.modelFrame(stack, origin);
		// Non-finite frames are dropped, never stored.
		if (modelFrame.finite())
			result.put(net.lanvirel.client.renderer.GeckoRendererSources.MODEL_FRAME, modelFrame);
		// A null set means no filter: the walk records every bone when requested is null and
		// visits every bone when selected is null.
		java.util.Set<String> requested = net.lanvirel.client.renderer.GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = net.lanvirel.client.renderer.GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 frames; the walk checks the same cap.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Walks depth-first and applies each bone's transforms in the same order as GeckoLib's render.
	 * The push is popped in finally, so the shared stack stays balanced even if a transform
	 * throws. A bone left out of selected skips its whole subtree, and recursion stops past depth
	 * 128.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// The frame origin is the transformed zero point; each axis is a transformed unit
				// vector minus that point, so scale stays in it. Under a uniform scale of 2, ux -
				// p is (2, 0, 0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f ux = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f uy = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f uz = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(ux.x - p.x, ux.y - p.y, ux.z - p.z), new Vec3(uy.x - p.x, uy.y - p.y, uy.z - p.z),
						new Vec3(uz.x - p.x, uz.y - p.y, uz.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The stack moves back from the pivot before the children are visited, as in
			// GeckoLib's own bone render.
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

	/**
	 * The vanilla body yaw is handed to the entity, which returns the yaw to draw.
	 */
	private float ultimateVisualYaw(CrabLarvaeEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(CrabLarvaeEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		// Only the body yaw is swapped; the other inputs reach GeckoLib unchanged.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, CrabLarvaeEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer, boolean re, float partialTick, int light,
			int overlay, float red, float green, float blue, float alpha) {
		// The old state is kept so that the finally block can restore it; a layer that re-renders
		// through this method with re true gets its own values and then hands the outer ones back.
		var previousCapture = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The bone cache is used only on a first pass with a render type and no glow mask, and
		// only when AnimatedWorldMesh.usesIrisEntityBuffers() is true.
		useShaderBoneCache = !re && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders enter with null; the returned entity is handed back to restoreDraw in
		// finally.
		Entity ground = AnimationGroundSupport.enterDraw(re ? null : animatable);
		try {
			if (!re && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(animatable);
				// A capture is made only when select returns a mesh; the flag records whether the
				// render type equals RenderType.m_110473_ of the same texture.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, animatable, model, renderType, buffers, buffer, re, partialTick, light, overlay, red, green, blue, alpha);
			// The captured bones are submitted after super has walked them; buffers must then be a
			// MultiBufferSource.BufferSource, or the cast throws ClassCastException.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previousCapture;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer builder, int light, int overlay, float red, float green, float blue, float alpha) {
		// Order of preference: the capture, then the cached bone mesh, then the inherited
		// cube-by-cube path.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// renderBone returns false only when the bone mesh could not be built, so control falls
		// through to the default path.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, builder, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, builder, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof CrabLarvaeEntity entity)) {
			// Other entity types get three zero extents.
			return new double[3];
		}
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = CrabLarvaeEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The baked model's bounds are scaled by the same visual scale on all three axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Runs draw with the glow mask set and puts back the earlier mask afterwards, even on
	 * exceptions, so passes can nest.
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

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer buffer, int packedLight, int overlay, float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes that GlowMaskSupport reports as not visible are skipped before
		// any geometry work.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// The cached cube mesh is tried first; the inherited path draws only when that mesh failed
		// to build.
		if (CubeGeometrySupport.render(cube, stack, buffer, packedLight, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, buffer, packedLight, overlay, red, green, blue, alpha);
	}
}
