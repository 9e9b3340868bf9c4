package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.VenusFlytrapEntity;
import net.lanvirel.entity.model.VenusFlytrapModel;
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

public class VenusFlytrapRenderer extends GeoEntityRenderer<VenusFlytrapEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;
	public VenusFlytrapRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new VenusFlytrapModel());
		this.shadowRadius = 0 ;
	}

	@Override
	public RenderType getRenderType(VenusFlytrapEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		return animatable.isInvisible() ? super.getRenderType(animatable,texture, bufferSource,partialTick) : RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, VenusFlytrapEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float s = 1F;
		this.scaleHeight = s;
		this.scaleWidth = s;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is skipped on re-renders so it is not applied twice.
		if (!isReRender && previewScale != 1F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(VenusFlytrapEntity entityLivingBaseIn) {
		// Zero means no tip-over rotation on death.
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types get no frames.
		if (!(rawEntity instanceof VenusFlytrapEntity entity)) {
			return Map.of();
		}
		final var sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		final var stack = new PoseStack();
		float scale = 1F;
		if (!Float.isFinite(scale)) {
			return Map.of();
		}
		stack.scale(scale, scale, scale);

		final boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null && entity.getVehicle().shouldRiderSit();
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		final float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			// While riding, the head stays within 85 degrees of the vehicle's body.
			final float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85F, 85F);
			bodyYaw = headYaw - clamped;
			// Past 50 degrees (2500 = 50²), the body turns a further 20% toward the head. For
			// example, an offset of 60 gives bodyYaw = headYaw - 48.
			if (clamped * clamped > 2500F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			final var bed = entity.getBedOrientation();
			if (bed != null) {
				final float eye = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				// A sleeping entity shifts opposite the bed direction by its standing eye height
				// less 0.1.
				stack.translate(-bed.getStepX() * eye, 0F, -bed.getStepZ() * eye);
			}
		}
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick);

		float limbSwing = 0F, limbSwingAmount = 0F;
		if (!shouldSit && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			// Babies swing their limbs three times as fast.
			if (entity.isBaby()) limbSwing *= 3F;
			limbSwingAmount = Math.min(1F, limbSwingAmount);
		}

		final float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		final Vec3 motion = entity.getDeltaMovement();
		// Moving means the mean of |x| and |z| motion meets the threshold and limb swing is
		// nonzero.
		final boolean moving = (float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2F >= getMotionAnimThreshold(entity) && limbSwingAmount != 0F;
		AnimationState<VenusFlytrapEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state);

		stack.translate(0F, 0.01F, 0F);
		final var result = new java.util.LinkedHashMap<String, GeckoRendererBoneFrame>();
		final var origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		final var modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		final var requested = GeckoRendererSources.requestedBones(rawEntity);
		final var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (final var root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an immutable map and does not keep the walk order.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(final PoseStack stack, final GeoBone bone, final Vec3 origin, final java.util.Map<String, GeckoRendererBoneFrame> result, final int depth, final java.util.Set<String> requested, final java.util.Set<?> selected) {
		// Stops at 1024 frames or depth 128. A null selected set means every bone is walked.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
		// Push and pop are paired through finally, so the shared stack stays balanced even if a
		// transform throws.
		stack.pushPose();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				final var m = stack.last().pose();
				final var p = m.transformPosition(new org.joml.Vector3f());
				final var x = m.transformPosition(new org.joml.Vector3f(1F, 0F, 0F));
				final var y = m.transformPosition(new org.joml.Vector3f(0F, 1F, 0F));
				final var z = m.transformPosition(new org.joml.Vector3f(0F, 0F, 1F));
				// Each axis is a transformed unit vector minus the transformed origin, so bone
				// scale shows as axis length.
				final var frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Children start from the bone's transform without its pivot offset.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (final var child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override public void actuallyRender(PoseStack stack, VenusFlytrapEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Save the outer capture and clear it, so a nested render neither samples into nor submits
		// the outer one; the finally block always puts it back.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capture only on the first pass. Re-renders and calls without a render type draw
			// normally.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model,entity,type,texture,buffers,alpha);
				// The flag is true only when the type is exactly the translucent entity type for
				// this texture.
				if (mesh != null)gpuCapture=new AnimatedWorldMesh.Capture(mesh,type==RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Bones were sampled into the capture while super rendered, so the mesh is submitted
			// once here. This needs the buffers to be a BufferSource.
			if (gpuCapture != null) gpuCapture.submit(type,(MultiBufferSource.BufferSource)buffers,packedLight,packedOverlay,red,green,blue,alpha);
		} finally {gpuCapture=previous;}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// While a capture is active, bones are only sampled and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone,stack);
			return;
		}
		// The whole-bone path runs only outside a glow pass, because glow passes need the per-cube
		// check in renderCube.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(final Entity raw) {
		if (raw instanceof VenusFlytrapEntity entity) {
			final double scale = 1.0;
			final BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Other entity types get a zero-filled array of three bounds.
		return new double[3];
	}

	/**
	 * The mask holds only while draw runs. The finally block restores the outer value even if draw
	 * throws, so nested passes unwind correctly.
	 */
	public void geckoGlowPass(final ResourceLocation texture, final Runnable draw) { final var before = geckoGlowMask; try { geckoGlowMask = texture; draw.run(); } finally { geckoGlowMask = before; } }
	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// In a glow pass, cubes the mask reports as not visible are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack,cube,vertices,light,overlay,red,green,blue,alpha);
	}}
