package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorTestEntity;
import net.lanvirel.entity.model.TormentorTestModel;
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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class TormentorTestRenderer extends GeoEntityRenderer<TormentorTestEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	private AnimatedWorldMesh.Capture gpuCapture;

	public TormentorTestRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorTestModel());
		// A zero radius disables the shadow.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(TormentorTestEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// Any tint alpha below 255 needs a translucent type, or the fade would be cut out.
		if (bodyArgb(animatable) >>> 24 < 255) {
			return RenderType.entityTranslucent(getTextureLocation(animatable));
		}
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorTestEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.level();
		entity.getX();
		entity.getY();
		entity.getZ();
		float s = (float) TinyTormentorProcedure.execute();
		this.scaleHeight = s;
		this.scaleWidth = s;

		float renderScale = entity.geckoPreviewScale();
		// Scaling only the first pass stops re-render passes from compounding the preview scale.
		if (!isReRender && renderScale != 1F)
			poseStack.scale(renderScale, renderScale, renderScale);

		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorTestEntity entityLivingBaseIn) {
		// Zero keeps the body from tipping over while dying.
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorTestEntity entity))
			return Map.of();

		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		entity.level();
		entity.getX();
		entity.getY();
		entity.getZ();
		float modelScale = (float) TinyTormentorProcedure.execute();
		// A non-finite scale would poison every frame, so no bones are reported at all.
		if (!Float.isFinite(modelScale))
			return Map.of();
		stack.scale(modelScale, modelScale, modelScale);
		boolean isShaking;
		float lerpBodyRot;
		float lerpHeadRot;
		float netHeadYaw;
		float f7;

		isShaking = entity.isPassenger() && (entity.getVehicle() != null && entity.getVehicle().shouldRiderSit());
		lerpBodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		lerpHeadRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		netHeadYaw = lerpHeadRot - lerpBodyRot;

		if (isShaking && entity.getVehicle() instanceof LivingEntity livingentity) {
			lerpBodyRot = Mth.rotLerp(partialTick, livingentity.yBodyRotO, livingentity.yBodyRot);
			// The head stays within 85 degrees of the vehicle's body; past 50 degrees (50 squared
			// is 2500) the body turns a further fifth, so f3 = 60 gives +12.
			float f3 = Mth.clamp(Mth.wrapDegrees(lerpHeadRot - lerpBodyRot), -85F, 85F);
			lerpBodyRot = lerpHeadRot - f3;

			if (f3 * f3 > 2500.0F)
				lerpBodyRot += f3 * 0.2F;

			netHeadYaw = lerpHeadRot - lerpBodyRot;
		}

		if (entity.getPose() == Pose.SLEEPING) {
			Direction direction = entity.getBedOrientation();

			if (direction != null) {
				float eyePosOffset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-direction.getStepX() * eyePosOffset, 0F, -direction.getStepZ() * eyePosOffset);
			}
		}

		float ageInTicks = entity.tickCount + partialTick;
		float limbSwingAmount = 0F;
		float limbSwing = 0F;
		if (!isShaking && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3F;
			// Walk speed is capped at 1 so animations never overshoot their full stride.
			if (limbSwingAmount > 1F)
				limbSwingAmount = 1F;
		}
		applyRotations(entity, stack, ageInTicks, lerpBodyRot, partialTick);
		f7 = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocityVec = entity.getDeltaMovement();
		// Mean horizontal speed: x = 0.2, z = -0.1 gives 0.15.
		float velocity = (float) (Math.abs(velocityVec.x) + Math.abs(velocityVec.z)) / 2F;
		boolean shouldSit = velocity >= getMotionAnimThreshold(entity) && limbSwingAmount != 0F;
		AnimationState<TormentorTestEntity> animationState = new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, shouldSit);
		long instanceId = getInstanceId(entity);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(isShaking, entity.isBaby(), -netHeadYaw, -f7));
		this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
		this.getGeoModel().handleAnimations(entity, instanceId, animationState);
		stack.translate(0f, 0.01f, 0f);

		// After handleAnimations has updated the bone data, walk the baked hierarchy
		// with the same pivots GeckoLib uses to draw those pieces. This reads the
		// current animation frame.

		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone positions are offset from the interpolated world position, matching what is drawn
		// this frame.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> renderedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requestedBones, renderedBones);
		}
		// The returned map is unmodifiable.
		return java.util.Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requestedBones, Set<?> renderedBones) {
		// Caps of 1024 entries and depth 128 bound the work on large or deep hierarchies.
		if (result.size() >= 1024 || depth > 128 || renderedBones != null && !renderedBones.contains(bone))
			return;
		// Popping in finally keeps the shared stack balanced even if a bone throws, so sibling
		// bones start from the parent pose.
		stack.pushPose();
		try {
			// Same step order GeckoLib uses when drawing, so recorded frames line up with the
			// drawn geometry.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requestedBones records every visited bone; a null renderedBones visits every
			// bone.
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f matrix = stack.last().pose();
				Vector3f origin3 = matrix.transformPosition(new Vector3f());
				Vector3f x = matrix.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f y = matrix.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f z = matrix.transformPosition(new Vector3f(0F, 0F, 1F));
				// Each axis is a transformed unit vector minus the transformed origin, so it
				// carries scale; with a bone scale of 0.5 each axis has length 0.5.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(origin3.x, origin3.y, origin3.z), new Vec3(x.x - origin3.x, x.y - origin3.y, x.z - origin3.z), new Vec3(y.x - origin3.x, y.y - origin3.y, y.z - origin3.z), new Vec3(z.x - origin3.x, z.y - origin3.y, z.z - origin3.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The frame is read at the pivot, before moving away from it, so children inherit the
			// un-pivoted matrix.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requestedBones, renderedBones);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, TormentorTestEntity entity, BakedGeoModel model, RenderType render, MultiBufferSource buffers, VertexConsumer buffer, boolean reRender, float partial, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The previous capture is saved and restored in finally, so a nested or failing render
		// never leaves a stale capture that would make renderCubesOfBone skip drawing.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Only the first pass is captured; re-render passes such as the glow pass draw through
			// the normal vertex path.
			if (!reRender && AnimatedWorldMesh.available() && render != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, render, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, render == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, render, buffers, buffer, reRender, partial, packedLight, packedOverlay, red, green, blue, alpha);
			// Submission needs every bone sampled first, so it must follow super.actuallyRender;
			// it requires buffers to be a MultiBufferSource.BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(render, (MultiBufferSource.BufferSource) buffers, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// While a capture is active, bones are only sampled for their pose and no vertices are
		// written to the buffer.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris cube path is skipped during a glow pass so that renderCube can still filter
		// cubes by the mask.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get zero-sized bounds.
		if (!(raw instanceof TormentorTestEntity entity))
			return new double[3];
		entity.level();
		entity.getX();
		entity.getY();
		entity.getZ();
		double smallScale = TinyTormentorProcedure.execute();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(sourceModel), smallScale, smallScale, smallScale);
	}

	// Texture mask for the current glow pass; null outside of it.
	private ResourceLocation geckoGlowMask;

	public void geckoGlowPass(ResourceLocation mask, Runnable reRender) {
		// The previous mask is restored afterwards, so nested glow passes return to the outer
		// mask.
		ResourceLocation prev = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			reRender.run();
		} finally {
			geckoGlowMask = prev;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Gecko entities apply the runtime tint in {@link #getRenderColor}.
	 */
	public static int bodyArgb(TormentorTestEntity entity) {
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorTestEntity entity) {
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorTestEntity animatable, float partialTick, int packedLight) {
		Color base = super.getRenderColor(animatable, partialTick, packedLight);
		int tint = bodyArgb(animatable);
		// A full-white opaque tint leaves the colour unchanged, so the base colour is returned as
		// is.
		if (tint == 0xFFFFFFFF)
			return base;
		int multiplied = EntityTint.multiply(base.argbInt(), tint);
		return new Color(multiplied);
	}

}
