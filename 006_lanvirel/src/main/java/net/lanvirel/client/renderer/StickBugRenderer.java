/*
 * GeckoLib renderer for StickBugEntity at double scale that also gives other code per-bone world
 * frames and default bounds through two interfaces. actuallyRender can route bone geometry into an
 * AnimatedWorldMesh capture or a shader bone cache. It does this through per-draw fields that
 * renderCubesOfBone and renderCube read, and each field is saved and restored around the call.
 * geckoRendererBones repeats the normal render's orientation and animation setup on its own
 * PoseStack, then walks the bone tree and records world-space frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.StickBugEntity;
import net.lanvirel.entity.model.StickBugModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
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

public class StickBugRenderer extends GeoEntityRenderer<StickBugEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender that selected a GPU mesh. renderCubesOfBone then
	 * samples bone poses into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only on a first pass with a render type, no active glow mask, and AnimatedWorldMesh
	 * reporting Iris entity buffers.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only inside geckoGlowPass. While set, both GPU paths are off and cubes not visible in
	 * this mask are skipped.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;

	public StickBugRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new StickBugModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(StickBugEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible entities keep GeckoLib's choice, and visible ones get a type built from this
		// renderer's texture.
		if (animatable.m_20145_()) return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, StickBugEntity entity, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Fixed 2x scale, matching visualScale and the bounds scale below.
		this.scaleHeight = 2.0F;
		this.scaleWidth = 2.0F;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied on the first pass only, since re-renders reuse the already
		// scaled stack.
		if (!isReRender && previewScale != 1.0F) poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Reproduces the body orientation, scale and animation computed by this entity's normal renderer.
	 * The result is in world coordinates and describes the requested bones.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof StickBugEntity entity)) return Map.of();
		var sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		var stack = new PoseStack();
		float visualScale = 2.0F;
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding a living vehicle makes the body follow the vehicle, with the head offset clamped
		// to ±85°. Past 50° (2500 = 50²) the body turns 20% further. Example: headYaw 100 and
		// vehicle yaw 0 give clamped 85, bodyYaw 15+17=32 and netHeadYaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			var bed = entity.m_21259_();
			// Shifted opposite the bed direction by the standing-pose height minus 0.1.
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animation is evaluated here only when GeckoRendererSources has no IK pose for this
		// entity. Otherwise the bones are read as they stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F, limbAmount = 0.0F;
			// Limb values stay zero while riding or not alive. Baby entities swing three times as
			// fast, and the amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) limbSwing *= 3.0F;
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			var velocity = entity.m_20184_();
			// The mean of absolute X and Z velocity is compared with the motion threshold, and a
			// nonzero limb amount is also required.
			boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F) >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			var state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		var result = new LinkedHashMap<String, GeckoRendererBoneFrame>();
		// Bone offsets computed from the stack are added to this interpolated entity position.
		var origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		var modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// A null requested means all bones. selected limits the walk to the requested hierarchy,
		// and null means no limit.
		var requested = GeckoRendererSources.requestedBones(rawEntity);
		var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (var root : sourceModel.topLevelBones()) {
			// 1024 frames caps the result across all roots.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Applies bone translation, pivot, rotation and scale in that order, records the frame, then
	 * leaves the pivot before visiting children so each child inherits the parent transform. Push
	 * and pop in try/finally keep the stack balanced if a child throws. Depth past 128 stops
	 * recursion.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone))) return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				var matrix = stack.m_85850_().m_252922_();
				// Each axis is a transformed unit vector minus the transformed origin, so it
				// carries rotation and scale but not translation. Under a pure 2x scale, every
				// axis has length 2.
				var position = matrix.transformPosition(new org.joml.Vector3f());
				var x = matrix.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
				var y = matrix.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
				var z = matrix.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
				var frame = new GeckoRendererBoneFrame(origin.m_82520_(position.x, position.y, position.z), new Vec3(x.x - position.x, x.y - position.y, x.z - position.z), new Vec3(y.x - position.x, y.y - position.y, y.z - position.z), new Vec3(z.x - position.x, z.y - position.y, z.z - position.z));
				// Frames with non-finite values are dropped.
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (var child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, StickBugEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		var previous = gpuCapture;
		gpuCapture = null;
		var previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				var texture = m_5478_(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// GeckoLib has already walked the bones, filling the capture through
			// renderCubesOfBone. buffers must be a BufferSource here or the cast throws.
			if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Capture sampling replaces all of the bone's geometry. Next comes the shader bone cache,
		// which returns true when it handled the bone, and last GeckoLib's per-cube path.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entities get a zeroed 3-element array. Stick bugs get model bounds scaled by the
		// same 2 used when rendering.
		if (!(raw instanceof StickBugEntity entity)) return new double[3];
		double scale = 2.0;
		var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		// The previous mask is restored afterwards, so glow passes can nest.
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
		// With a mask, hidden cubes are skipped. CubeGeometrySupport draws the cube when it
		// returns true, and GeckoLib draws it otherwise.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
