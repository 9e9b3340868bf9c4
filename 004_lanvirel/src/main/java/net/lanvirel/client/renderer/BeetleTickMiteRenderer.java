package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.BeetleTickMiteEntity;
import net.lanvirel.entity.model.BeetleTickMiteModel;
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

/**
 * Renders the mite through GeckoLib. It also reports world-space bone frames and default bounds by
 * repeating the render transforms without drawing.
 */
public class BeetleTickMiteRenderer extends GeoEntityRenderer<BeetleTickMiteEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;

	public BeetleTickMiteRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new BeetleTickMiteModel());
		this.shadowRadius = 0.0F;
	}

	@Override
	public RenderType getRenderType(BeetleTickMiteEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, BeetleTickMiteEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// The 0.3 scale must match the values in geckoRendererBones and
		// geckoRendererDefaultBounds, or frames and bounds drift from the drawn model.
		float scale = ((float) (0.3 * 1));
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Only the first pass scales by the preview factor, so re-render passes on the same stack
		// are not scaled twice.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof BeetleTickMiteEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = (float) (0.3 * 1);
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null && entity.getVehicle().shouldRiderSit();
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			// The threshold 2500 is 50 squared. With a clamped offset of 60, the body turns 12
			// more degrees, leaving a net head yaw of 48.
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay zero while sitting or dead. A baby's swing is tripled, and the amount
		// is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Movement counts when the mean horizontal speed reaches the threshold, for example |vx|
		// 0.04 and |vz| 0.02 give 0.03.
		boolean moving = (((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2) >= this.getMotionAnimThreshold(entity)) && limbAmount != 0.0F;
		AnimationState<BeetleTickMiteEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// Extra state data must be added before handleAnimations, so the bones reflect this frame
		// when they are read below.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		// This is applied after scaling, so the 0.01 lift is multiplied by the 0.3 scale.
		stack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The result is unmodifiable, and bones should be looked up by name.
		return Map.copyOf(result);
	}

	/**
	 * Applies bone transforms in the same order GeckoLib uses to draw: translate, pivot, rotate,
	 * scale. The frame is read at the pivot, before moving away from it, and children inherit the
	 * moved matrix. The push and pop in finally keep the stack balanced on an early return or an
	 * exception. Depth over 128 or 1024 collected entries stops the walk.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set means every bone that is reached gets a frame.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				// Axes are transformed unit points minus the transformed origin, so they carry
				// bone rotation and scale. With a uniform 0.3 scale and no rotation, x comes out
				// as (0.3, 0, 0).
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, BeetleTickMiteEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// The previous capture is restored in finally, so a nested render call such as a glow pass
		// cannot leave this one in the wrong state.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submitted only after super has walked every bone, so all samples are in place. Here
			// buffers must be a MultiBufferSource.BufferSource, or the cast throws.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// While capturing, bones are only sampled and nothing is drawn through the normal cube
		// path.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Whole-bone geometry is skipped during a glow pass because the mask must be checked cube
		// by cube in renderCube.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof BeetleTickMiteEntity entity) {
			double scale = 0.3 * 1;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Any other entity gets a three-element array of zeros.
		return new double[3];
	}

	/**
	 * The mask holds only while draw runs and is restored afterwards, so passes can nest.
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
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
