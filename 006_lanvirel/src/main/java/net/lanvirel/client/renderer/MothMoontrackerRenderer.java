/*
 * Draws the moth through GeckoLib at a fixed 1.6 scale, and rebuilds per-bone world-space frames
 * and scaled model bounds for other code through the two source interfaces. actuallyRender sets
 * per-draw state (gpuCapture, useShaderBoneCache, the ground entity) that renderCubesOfBone reads
 * while the superclass draws, then restores it in finally so nested draws and re-renders see the
 * outer values. geckoGlowPass sets a mask around a draw callback; while it is set, GPU capture and
 * the shader bone cache are off and renderCube skips cubes the mask hides. geckoRendererBones
 * replays the draw's rotation and animation steps on a fresh PoseStack and then walks the bone
 * tree.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.MothMoontrackerEntity;
import net.lanvirel.entity.model.MothMoontrackerModel;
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

public class MothMoontrackerRenderer extends GeoEntityRenderer<MothMoontrackerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender after a mesh was selected; while set, bones are sampled
	 * into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only during a first-pass draw with a render type, no glow mask, and
	 * AnimatedWorldMesh.usesIrisEntityBuffers returning true.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass.
	 */
	private ResourceLocation geckoGlowMask;

	public MothMoontrackerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new MothMoontrackerModel());
		this.f_114477_ = 0.2f;
	}

	@Override
	public RenderType getRenderType(MothMoontrackerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When the entity check returns true the default GeckoLib render type is kept; otherwise a
		// type is built from this renderer's texture for the entity.
		return animatable.m_20145_() ? super.getRenderType(animatable, texture, bufferSource, partialTick) : RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, MothMoontrackerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The 1.6 scale must stay equal to visualScale in geckoRendererBones and to scale in
		// geckoRendererDefaultBounds, or sampled frames and bounds stop matching the drawn model.
		this.scaleHeight = 1.6f;
		this.scaleWidth = 1.6f;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, and a value of exactly 1 skips the
		// extra stack scale.
		if (!isReRender && previewScale != 1.0f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(MothMoontrackerEntity entityLivingBaseIn) {
		// A zero maximum means applyRotations adds no death tilt.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields an empty map.
		if (!(rawEntity instanceof MothMoontrackerEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 1.6f;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		// Sitting needs both entity checks to pass and a non-null vehicle whose shouldRiderSit
		// returns true.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Example: head yaw 100, vehicle body yaw 0 gives a wrapped 100, clamped to 85, so
			// body is 15; 85 squared is 7225, above 2500, so body gains 17 to become 32 and the
			// net head yaw is 68.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// For a sleeping pose with a bed direction, the stack is shifted against that direction's
		// x and z steps by the STANDING value of m_20236_ minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
			}
		}
		// Age is the tick count plus partialTick, and the call goes through the override below, so
		// the entity's visual yaw replaces bodyYaw here as it does in a draw.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// If GeckoRendererSources reports an evaluated IK pose, the bones' current transforms are
		// used as they are; otherwise animations are run here with the inputs a draw would build.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbAmount = 0;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3;
				limbAmount = Math.min(1, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of |x| and |z| velocity reaches the threshold and limbAmount
			// is nonzero; for example, x 0.02 and z 0 gives 0.01.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0f >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0f;
			AnimationState<MothMoontrackerEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are negated before they go into the model data.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// This lift comes after the scale and rotations, so it is multiplied by them and shifts
		// every recorded frame.
		stack.m_252880_(0, 0.01f, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The interpolated entity position is added to every frame, because the stack itself
		// starts at the origin.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames with non-finite values are dropped.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Bones outside the hierarchy of the requested names are skipped by the walk.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-entry cap is checked here too, so the loop stops once the walk has filled
			// the map.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	// Walks the bone tree, recording world-space frames, capped at 1024 entries and depth 128
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// A null selected set allows every bone, and a null requested set records every visited
		// bone.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Popping in finally keeps the stack balanced even if a step throws, so each sibling
		// starts from its parent's transform.
		stack.m_85836_();
		try {
			// These steps run in the order GeckoLib uses when drawing a bone, so the frame matches
			// the drawn cube placement.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// The frame position is the transformed origin, and each axis is a transformed
				// unit vector minus it, so the axes carry rotation and scale; under the 1.6 scale
				// alone each axis is 1.6 long.
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are walked after leaving the pivot, which composes their transforms as a
			// draw does.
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

	private float ultimateVisualYaw(MothMoontrackerEntity entity, float partialTick, float vanillaYaw) {
		// The entity decides the yaw, given the interpolated body yaw as a fallback input.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(MothMoontrackerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, MothMoontrackerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The outer capture and cache flag are saved because a nested call may replace them; both
		// are restored in finally.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null, so only the first pass sets a ground entity.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// The boolean records whether the draw's type equals the type built by m_110473_
				// from the same texture.
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submission comes after the superclass draw so every bone has been sampled first.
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
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// If the shader cache declines the bone, normal GeckoLib cube drawing runs.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof MothMoontrackerEntity entity))
			return new double[3];
		double scale = 1.6;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The model bounds are scaled by the same 1.6 used for drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored in finally, so nested passes and exceptions leave the
		// outer mask in place.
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
		// During a glow pass, cubes the mask marks as not visible are skipped; the rest go to
		// CubeGeometrySupport and fall back to GeckoLib drawing when it returns false.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
