/*
 * Draws the moth summon through GeckoLib at a fixed 13x scale. It also gives other code the
 * summon's bone frames and default bounds. geckoRendererBones rebuilds the entity's pose on a
 * fresh PoseStack and runs its animations, unless an IK pose was already evaluated. It then walks
 * the bone tree and records a world-positioned frame for each bone. During a draw, actuallyRender
 * sets gpuCapture and useShaderBoneCache, which renderCubesOfBone reads; geckoGlowPass sets
 * geckoGlowMask, which renderCube and actuallyRender read. Each field is restored in a finally
 * block, so a nested call leaves the outer call's values in place.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorMothSummonEntity;
import net.lanvirel.entity.layer.TormentorMothSummonLayer;
import net.lanvirel.entity.model.TormentorMothSummonModel;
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

public class TormentorMothSummonRenderer extends GeoEntityRenderer<TormentorMothSummonEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside a main-pass actuallyRender that found a GPU mesh. While set, bones are
	 * sampled into it instead of emitting vertices, and it is submitted once super.actuallyRender
	 * returns.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * While true, renderCubesOfBone first tries CubeGeometrySupport.renderBone and uses GeckoLib's
	 * path only if that returns false.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only for the span of geckoGlowPass. While non-null, it filters cubes in renderCube and
	 * disables the GPU mesh path.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;
	public TormentorMothSummonRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorMothSummonModel());
		this.f_114477_ = 3f;
		this.addRenderLayer(new TormentorMothSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(TormentorMothSummonEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		RenderType renderType;
		// When m_20145_ is true, GeckoLib's default type is used; otherwise it is
		// RenderType.m_110458_ of this entity's texture.
		if (animatable.m_20145_()) {
			renderType = super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			renderType = RenderType.m_110458_(this.m_5478_(animatable));
		}
		return renderType;
	}
	@Override
	public void preRender(PoseStack poseStack, TormentorMothSummonEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The 13 here must match the 13 in geckoRendererBones and geckoRendererDefaultBounds, or
		// exported bones and bounds drift from the drawn mesh.
		this.scaleHeight = this.scaleWidth = 13f;
		float gs = entity.geckoPreviewScale();
		// Applied only on the main pass and only when it differs from 1. For example, gs 0.5
		// halves the model before super.preRender runs.
		if (!isReRender && gs != 1f) {
			poseStack.m_85841_(gs, gs, gs);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorMothSummonEntity entityLivingBaseIn) {
		// Zero leaves the death rotation applied by GeoEntityRenderer with no angle.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity source, float partialTick) {
		if (!(source instanceof TormentorMothSummonEntity entity)) return Map.of();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack pose = new PoseStack();
		float renderedScale = 13.0F;
		if (!Float.isFinite(renderedScale)) return Map.of();
		pose.m_85841_(renderedScale, renderedScale, renderedScale);
		// The body yaw comes from the mount, and the head-to-body offset is clamped to ±85. Past
		// 50 degrees (offset squared over 2500), the body turns a further 20% of the offset.
		// Example: head 120, mount 0 gives offset 85 and body 35, then plus 17 makes 52, so
		// headMinusBody is 68.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && (entity.m_20202_()).shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float netHeadYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float headMinusBody = netHeadYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity ridden) {
			bodyYaw = Mth.m_14189_(partialTick, ridden.f_20884_, ridden.f_20883_);
			float f2 = Mth.m_14036_(Mth.m_14177_(netHeadYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = netHeadYaw - f2;
			if (f2 * f2 > 2500.0F) bodyYaw += f2 * 0.2F;
			headMinusBody = netHeadYaw - bodyYaw;
		}
		// A sleeping entity's model is shifted opposite the bed direction by standing eye height
		// minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction direction = entity.m_21259_();
			if (direction != null) {
				float eye = entity.m_20236_(Pose.STANDING) - 0.1F;
				pose.m_252880_(-direction.m_122429_() * eye, 0.0F, -direction.m_122431_() * eye);
			}
		}
		// Goes through the overridden applyRotations, so exported frames use the same visual yaw
		// as drawing.
		this.applyRotations(entity, pose, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// When an IK pose was already evaluated, animations are not rerun and the bones keep that
		// pose.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbSwingAmount = 0.0F;
			// Limb swing stays zero while sitting or when m_6084_ is false. Swing is tripled when
			// m_6162_ is true, and the amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) limbSwing *= 3.0F;
				if (limbSwingAmount > 1.0F) limbSwingAmount = 1.0F;
			}
			float netHeadYaw2 = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of the absolute X and Z velocity reaches the threshold and
			// limbSwingAmount is nonzero. For example, velocity (0.02, 0, 0.04) averages 0.03.
			boolean moving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<TormentorMothSummonEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -headMinusBody, -netHeadYaw2));
			// Additional data is added before handleAnimations, so controllers see it while
			// evaluating this state.
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
		}
		pose.m_252880_(0.0F, 0.01F, 0.0F);

		Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		// Bone origins are offset by this position, giving world coordinates. Axes stay as
		// relative direction vectors.
		Vec3 position = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(pose, position);
		if (modelFrame.finite()) frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requestedBones = GeckoRendererSources.requestedBones(source);
		// Limits the walk to the selected hierarchy. When selectedBones is null, every bone is
		// walked.
		Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(
				model.topLevelBones(), requestedBones,
				bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone bone : model.topLevelBones()) {
			// The 1024-frame cap is checked before each top-level bone, on entry to the walk and
			// before each child, which bounds the map's size.
			if (frames.size() >= 1024) break;
			geckoRendererWalk(pose, bone, position, frames, 0, requestedBones, selectedBones);
		}
		return Map.copyOf(frames);
	}

	private static void geckoRendererWalk(PoseStack pose, GeoBone bone, Vec3 position,
			Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requestedBones, Set<?> selectedBones) {
		// Depth past 128 stops recursion even if the hierarchy nests deeper.
		if (frames.size() >= 1024 || depth > 128
				|| selectedBones != null && !selectedBones.contains(bone)) {
			return;
		}
		// Pushing here and popping in the finally block gives each sibling the parent's matrix,
		// even if a transform throws.
		pose.m_85836_();
		try {
			// Rotation and scale are applied around the bone's pivot, so these four steps must
			// stay in this order.
			RenderUtils.translateMatrixToBone(pose, bone);
			RenderUtils.translateToPivotPoint(pose, bone);
			RenderUtils.rotateMatrixAroundBone(pose, bone);
			RenderUtils.scaleMatrixForBone(pose, bone);
			// When requestedBones is null, every walked bone is recorded. The origin is the image
			// of zero, and each axis is a unit vector's image minus that origin, so axes carry
			// rotation and scale. With only the base scale applied, each axis has length 13.
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f matrix = pose.m_85850_().m_252922_();
				Vector3f origin = matrix.transformPosition(new Vector3f());
				Vector3f x = matrix.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = matrix.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = matrix.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						position.m_82520_(origin.x, origin.y, origin.z),
						new Vec3(x.x - origin.x, x.y - origin.y, x.z - origin.z),
						new Vec3(y.x - origin.x, y.y - origin.y, y.z - origin.z),
						new Vec3(z.x - origin.x, z.y - origin.y, z.z - origin.z));
				// A non-finite frame is dropped, but its children are still walked.
				if (frame.finite()) frames.put(bone.getName(), frame);
			}
			// Undoing the pivot offset lets children inherit the rotation and scale without the
			// parent's pivot translation.
			RenderUtils.translateAwayFromPivotPoint(pose, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024) return;
				geckoRendererWalk(pose, child, position, frames, depth + 1, requestedBones, selectedBones);
			}
		} finally {
			pose.m_85849_();
		}
	}

	/**
	 * Defers to the entity's sampled visual yaw, passing the incoming yaw as the fallback.
	 */
	private float ultimateVisualYaw(TormentorMothSummonEntity entity, float partialTick, float fallback) {
		float visualYaw = entity.ultimateSampleVisualYaw(partialTick, fallback);
		return visualYaw;
	}

	@Override
	protected void applyRotations(TormentorMothSummonEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorMothSummonEntity entity, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Saving the outer values lets a nested call, such as a re-render from a layer, return the
		// outer values on exit.
		var previousGpuCapture = gpuCapture;
		gpuCapture = null;
		var previousShaderBones = useShaderBoneCache;
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null, so only the main pass takes part in ground support.
		var groundState = AnimationGroundSupport.enterDraw(isReRender ? null : entity);
		try {
			// The GPU mesh path runs only on the main pass, when a mesh is available, with a
			// render type and no glow mask.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				var texture = this.m_5478_(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, bufferSource, alpha);
				// If select returns null, no capture is made and bones render through the normal
				// vertex path. The flag records whether renderType equals RenderType.m_110473_ of
				// the texture.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(
						mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, entity, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submitted only after super.actuallyRender, so every bone has been sampled first.
			if (gpuCapture != null) gpuCapture.submit(renderType, (MultiBufferSource.BufferSource)bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previousGpuCapture;
			useShaderBoneCache = previousShaderBones;
			AnimationGroundSupport.restoreDraw(groundState);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// There are three routes: sample into the capture, try the shader bone cache, or fall back
		// to GeckoLib's cube rendering.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
		} else if (!useShaderBoneCache || !CubeGeometrySupport.renderBone(
				bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity source) {
		// Any other entity gets three zeros.
		if (!(source instanceof TormentorMothSummonEntity entity)) return new double[3];
		double renderedScale = 13.0;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model bounds are scaled by 13 on each axis, matching the drawn scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), renderedScale, renderedScale, renderedScale);
	}

	/**
	 * Runs draw with the mask set, then restores the prior mask even if draw throws, so nested
	 * glow passes unwind correctly.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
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
		// In a glow pass, cubes that GlowMaskSupport marks not visible are skipped. A true result
		// from CubeGeometrySupport.render means the cube is drawn; otherwise GeckoLib draws it.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
