/*
 * Draws TormentorT4Entity through GeckoLib at a scale taken from TinyTormentorProcedure, picking
 * the render type from the alpha of the combined tint and multiplying that tint into the render
 * colour. It also rebuilds the entity's pose off-screen to report world-space frames for its bones
 * and scaled model bounds. While drawing, bone cubes can go to an AnimatedWorldMesh capture, to a
 * shader bone cache or to GeckoLib's normal vertex path. The fields gpuCapture, useShaderBoneCache
 * and geckoGlowMask hold per-draw state; each is saved before it changes and restored in a finally
 * block, so nested or re-entered draws leave it as they found it.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.TormentorT4Entity;
import net.lanvirel.entity.model.TormentorT4Model;
import net.lanvirel.procedures.TinyTormentorProcedure;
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

public class TormentorT4Renderer extends GeoEntityRenderer<TormentorT4Entity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	private net.minecraft.resources.ResourceLocation geckoGlowMask;
	public TormentorT4Renderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorT4Model());
		this.f_114477_ = 0F;
	}

	@Override
	public RenderType getRenderType(TormentorT4Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// The unsigned shift isolates the alpha byte, so a tint of 0x80FFFFFF gives 128 and
		// selects m_110473_, while 0xFFFFFFFF gives 255 and selects m_110458_; a signed shift
		// would turn high alphas negative.
		return bodyArgb(animatable) >>> 24 < 255
				? RenderType.m_110473_(m_5478_(animatable))
				: RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorT4Entity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red,
			float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// The procedure's value is written into both inherited scale fields on every call, so a
		// change in its result applies from the next frame.
		float scale = (float) TinyTormentorProcedure.execute();
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on a first pass, never on a re-render, and a value of
		// exactly 1.0 leaves the pose untouched.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorT4Entity entityLivingBaseIn) {
		// Returning zero makes the inherited death rotation add no turn while the entity dies.
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Entities of any other type get an empty map, as do the non-finite scales checked below,
		// so callers never receive NaN or infinite frames.
		if (!(rawEntity instanceof TormentorT4Entity entity))
			return Map.of();
		var bakedModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float renderScale = (float) TinyTormentorProcedure.execute();
		if (!Float.isFinite(renderScale))
			return Map.of();
		poseStack.m_85841_(renderScale, renderScale, renderScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		// Both yaws are interpolated by partialTick, and netHead is the head's yaw relative to the
		// body.
		float bodyRotation = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headRotation = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHead = headRotation - bodyRotation;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingentity) {
			bodyRotation = Mth.m_14189_(partialTick, livingentity.f_20884_, livingentity.f_20883_);
			// When riding a living vehicle, the body follows the vehicle and the head offset is
			// limited to -85..85; if clampedLimit is 70, the body becomes head minus 70, and since
			// 4900 > 2500 it then gains 14, leaving netHead at 56.
			float clampedLimit = Mth.m_14036_(Mth.m_14177_(headRotation - bodyRotation), -85, 85);
			bodyRotation = headRotation - clampedLimit;
			if (clampedLimit * clampedLimit > 2500F)
				bodyRotation += clampedLimit * 0.2F;
			netHead = headRotation - bodyRotation;
		}
		// A sleeping entity with a known bed direction is shifted against that direction by its
		// standing eye height less 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float eyePosition = entity.m_20236_(Pose.STANDING) - 0.1F;
				poseStack.m_252880_(-bedDirection.m_122429_() * eyePosition, 0, -bedDirection.m_122431_() * eyePosition);
			}
		}
		// Age plus partialTick is passed as the animation time, so rotations match a frame drawn
		// at the same partialTick.
		this.applyRotations(entity, poseStack, entity.f_19797_ + partialTick, bodyRotation, partialTick);
		// Animations are only evaluated here when no evaluated IK pose exists for the entity.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			// Limb values stay zero while sitting or when m_6084_ is false; otherwise limbSwing is
			// tripled when m_6162_ holds and limbSwingAmount is capped at 1.
			float limbSwingAmount = 0;
			float limbSwing = 0;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3;
				if (limbSwingAmount > 1)
					limbSwingAmount = 1;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 deltaMovementVec = entity.m_20184_();
			float antiJitter = getMotionAnimThreshold(entity);
			// The average absolute horizontal speed is compared with the anti-jitter threshold;
			// with x 0.1 and z 0.02 it is 0.06, and movement also needs a non-zero swing amount.
			float motionThreshold = (float) (Math.abs(deltaMovementVec.f_82479_) + Math.abs(deltaMovementVec.f_82481_)) / 2f;
			boolean isMoving = motionThreshold >= antiJitter && limbSwingAmount != 0;
			final var animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			long instanceId = this.getInstanceId(entity);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated, as the model data expects.
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHead, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
			this.getGeoModel().handleAnimations(entity, instanceId, animationState);
		}
		// This 0.01 lift is baked into the model frame and every bone frame recorded below.
		poseStack.m_252880_(0, 0.01F, 0);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frames are expressed relative to the interpolated position, so each bone position is
		// this origin plus its pose-stack offset.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		// Requested names decide which bones are recorded, while the selected hierarchy limits
		// which subtrees are visited at all.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(bakedModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName,
				software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone bone : bakedModel.topLevelBones()) {
			// The 1024-entry cap is shared across all top-level bones, including the model frame
			// already stored.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, bone, origin, result, 0, requested, selected);
		}
		// The returned map is an unmodifiable copy, so callers cannot alter the collected frames.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested,
			java.util.Set<?> selected) {
		// The hierarchy walk is recursive because children
		// inherit transforms from their parents.  The depth and
		// result-size limits stop the walk on enormous or deeply nested models.
		// An optional selected subtree skips bones outside the requested ancestry.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The push is paired with the pop in finally, keeping the stack balanced even when the
		// child loop returns early or a transform throws.
		poseStack.m_85836_();
		try {
			// The translate, pivot, rotate, scale order matches how GeckoLib positions a bone for
			// drawing, so the recorded frame lines up with the rendered cubes.
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			// A null request set records every visited bone; otherwise only bones named in it are
			// stored, though their children are still walked.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f matrix = poseStack.m_85850_().m_252922_();
				// The axes come from transforming unit points and subtracting the transformed
				// origin, so they keep bone scale and are not normalised; a bone scaled by 2
				// yields a right axis of length 2.
				org.joml.Vector3f position = matrix.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f right = matrix.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f up = matrix.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f forward = matrix.transformPosition(new org.joml.Vector3f(0, 0, 1));
				var frame = new GeckoRendererBoneFrame(origin.m_82520_(position.x, position.y, position.z), new Vec3(right.x - position.x, right.y - position.y, right.z - position.z),
						new Vec3(up.x - position.x, up.y - position.y, up.z - position.z), new Vec3(forward.x - position.x, forward.y - position.y, forward.z - position.z));
				// A frame with any non-finite part is dropped rather than stored.
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Children are walked after moving away from the pivot, and they inherit this bone's
			// transform through the shared stack.
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(poseStack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			poseStack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorT4Entity entity, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// The renderer can be re-entered while drawing, so the previous
		// capture, shader-cache flag and ground entity are saved and restored
		// rather than reset.
		AnimatedWorldMesh.Capture previousCapture = gpuCapture;
		gpuCapture = null;
		var previousUseShaderBoneCache = useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, no glow mask and
		// Iris entity buffers active.
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null, so it doesn't register the entity as the ground entity.
		Entity previousGroundEntity = AnimationGroundSupport.enterDraw(isReRender ? null : entity);
		try {
			// A GPU mesh is tried under the same first-pass, non-glow conditions, and only when
			// AnimatedWorldMesh reports itself available.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				var texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, bufferSource, alpha);
				// The capture is told whether the entity-translucent render type is in use.
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, entity, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submission waits until super has finished, so every bone has been sampled through
			// renderCubesOfBone before the mesh is sent.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previousCapture;
			useShaderBoneCache = previousUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(previousGroundEntity);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// While a capture is active, bones are sampled into it and none of their cubes are emitted
		// by either other path.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// A false result from the shader cache falls through to GeckoLib's normal cube rendering.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof TormentorT4Entity entity))
			return new double[3];
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		double scale = (double) TinyTormentorProcedure.execute();
		var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The single procedure scale is applied equally to all three axes of the model's bounds.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/** While {@code draw} runs, only cubes visible in the given glow mask
	 * texture are drawn. */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		// The previous mask is restored afterwards, so nested glow passes unwind correctly; while
		// a mask is set, actuallyRender skips both the GPU capture and the shader cache.
		var previous = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes not visible in it are skipped; the rest try CubeGeometrySupport
		// first and fall back to super when it returns false.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/** The entity's tint multiplied by the current draw tint. */
	public static int bodyArgb(TormentorT4Entity entity) {
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	/** The current draw tint used for the glow layer. */
	public static int glowArgb(TormentorT4Entity entity) {
		return EntityTint.draw;
	}

	@Override
	public software.bernie.geckolib.core.object.Color getRenderColor(TormentorT4Entity entity, float partialTick, int packedLight) {
		var original = super.getRenderColor(entity, partialTick, packedLight);
		int tint = bodyArgb(entity);
		// An opaque white tint leaves GeckoLib's colour as it is; any other tint is multiplied
		// into it.
		if (tint == 0xFFFFFFFF)
			return original;
		return new software.bernie.geckolib.core.object.Color(EntityTint.multiply(original.argbInt(), tint));
	}
}
