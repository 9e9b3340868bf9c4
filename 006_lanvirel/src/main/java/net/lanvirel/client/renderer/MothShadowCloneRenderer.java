/*
 * Draws the moth shadow clone through GeckoLib, with a scale taken from
 * MothShadowCloneEntityVisualScaleProcedure for the entity's world. It also rebuilds the entity's
 * animated pose off-screen to report per-bone world-space frames and default model bounds to other
 * renderer code. actuallyRender, geckoGlowPass, renderCubesOfBone and renderCube share three
 * instance fields as per-draw state. Each field is saved before a draw and put back in a finally
 * block, so nested or failing draws leave the outer draw's state intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.MothShadowCloneEntity;
import net.lanvirel.entity.model.MothShadowCloneModel;
import net.lanvirel.procedures.MothShadowCloneEntityVisualScaleProcedure;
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

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class MothShadowCloneRenderer extends GeoEntityRenderer<MothShadowCloneEntity> implements GeckoRendererBoneSource,
	GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender, when AnimatedWorldMesh picked a mesh. While it is set, bones
	 * are sampled into it instead of being drawn as vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Chosen per actuallyRender call. It is true only on a first pass that has a render type and
	 * no glow mask, and only while AnimatedWorldMesh reports Iris entity buffers.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw. It turns off GPU capture and the shader
	 * bone cache, and it filters cubes.
	 */
	private ResourceLocation geckoGlowMask;

	public MothShadowCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new MothShadowCloneModel());
		this.f_114477_ = 2f;
	}

	@Override
	public RenderType getRenderType(MothShadowCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}

		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, MothShadowCloneEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// The scale is read again on every frame, so a change in the world shows up at once; width
		// and height always match.
		float scale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world);
		this.scaleWidth = scale;
		this.scaleHeight = scale;
		float geckoPreviewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, never on re-renders, and the call
		// is skipped when the value is exactly 1.
		if (!isReRender && geckoPreviewScale != 1f)
			poseStack.m_85841_(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(MothShadowCloneEntity entityLivingBaseIn) {
		// Returning 0 stops the model from tilting while it dies.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof MothShadowCloneEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float visualScale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world);
		// A NaN or infinite scale would make every frame non-finite, so the method gives up early
		// with an empty map.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// The head-to-body yaw is clamped to plus or minus 85. If its magnitude is above 50
			// (2500 is 50 squared), the body turns another 20% toward the head. Example: head 100
			// and vehicle body 0 give clamped 85, so bodyYaw is 15 + 17 = 32 and netHeadYaw is 68.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				// A sleeping entity is shifted against the bed direction by the
				// m_20236_(Pose.STANDING) value minus 0.1.
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

		// The animation runs here only when GeckoRendererSources reports no evaluated IK pose for
		// this entity. Otherwise the bones keep the pose they already hold.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				// limbSwing is tripled when m_6162_ is true, and limbAmount is capped at 1.
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Motion is the mean of the absolute x and z velocity. Example: (0.02, 0, -0.04) gives
			// 0.03, which is compared with the threshold; limbAmount must also be nonzero.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<MothShadowCloneEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// The lift comes after the rotations and before any frame is read, so every reported
		// position includes it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);

		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone offsets are added to this interpolated position between the f_19790_–f_19792_
		// values and the current coordinates.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, x), Mth.m_14139_(partialTick, entity.f_19791_, y), Mth.m_14139_(partialTick, entity.f_19792_, z));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Limits the walk to the bones that lead to the requested names; the walk cuts off every
		// subtree outside this set.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The map never holds more than 1024 entries over the whole walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		// A null selected set means no filtering; depth past 128 stops the recursion.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The push is matched by the pop in finally, so the stack stays balanced even if a
		// transform throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every bone visited.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.m_85850_().m_252922_();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f ox = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f oy = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f oz = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				// Each axis is the transformed unit vector minus the transformed origin, so it
				// carries scale and rotation and is not normalised. Example: a pure scale of 2
				// gives an x axis of (2, 0, 0).
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(ox.x - p.x, ox.y - p.y, ox.z - p.z), new Vec3(oy.x - p.x, oy.y - p.y, oy.z - p.z),
						new Vec3(oz.x - p.x, oz.y - p.y, oz.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are walked after the pivot is undone, as in GeckoLib's own bone rendering.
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
	public void actuallyRender(PoseStack stack, MothShadowCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The flag is computed before super runs, so renderCubesOfBone sees the value for this
		// pass.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null, and the returned entity is handed back in finally.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submitted only after super has sampled every bone. This requires buffers to be a
			// MultiBufferSource.BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// While capturing, the bone is recorded and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Falls through to GeckoLib's path when CubeGeometrySupport reports it did not draw the
		// bone.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof MothShadowCloneEntity entity) {
			Level world = entity.m_9236_();
			double scale = MothShadowCloneEntityVisualScaleProcedure.execute(world);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		return new double[3];
	}

	/**
	 * Sets the mask only for the length of draw and puts the earlier mask back even if draw
	 * throws, so nested passes restore the outer mask.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// In a glow pass, cubes that GlowMaskSupport says are not visible for the mask are skipped
		// entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// GeckoLib's default cube rendering runs only when CubeGeometrySupport returns false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
