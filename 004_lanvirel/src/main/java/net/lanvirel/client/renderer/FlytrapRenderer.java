package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.FlytrapEntity;
import net.lanvirel.entity.model.FlytrapModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * GeckoLib renderer for FlytrapEntity at 0.4 scale. It can also give per-bone world frames and
 * default bounds, and both use that same scale.
 */
public class FlytrapRenderer extends
		GeoEntityRenderer<FlytrapEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;

	private ResourceLocation geckoGlowMask;public FlytrapRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new FlytrapModel());
		this.shadowRadius = 0.0f;
	}

	@Override
	public RenderType getRenderType(FlytrapEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Visible flytraps draw as cutout with back faces kept. Invisible ones keep the render
		// type the superclass picks.
		return animatable.isInvisible() ? super.getRenderType(animatable, texture, bufferSource, partialTick) : RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, FlytrapEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Reapplied every frame. This 0.4 must match visualScale in geckoRendererBones and the
		// bounds scale, so change all three together.
		this.scaleHeight = 0.4f;
		this.scaleWidth = 0.4f;
		float gpPreviewScale = entity.geckoPreviewScale();
		// Only on the first pass, so a re-render does not scale a second time. A scale of exactly
		// 1 is skipped.
		if (!isReRender && gpPreviewScale != 1.0F)
			poseStack.scale(gpPreviewScale, gpPreviewScale, gpPreviewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(FlytrapEntity entityLivingBaseIn) {
		// Zero rotation, so a dying flytrap does not tip over.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof FlytrapEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Must equal scaleHeight and scaleWidth set in preRender.
		float visualScale = 0.4F;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null && entity.getVehicle().shouldRiderSit();
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding, the body follows the vehicle and the head stays within 85 degrees of it.
		// Past 50 degrees (2500 = 50 squared) the body turns a fifth of the offset further. For
		// example, an offset of 60 gives a body shift of 12, leaving a net head yaw of 48.
		if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity shifts toward the bed head by its standing eye height minus 0.1.
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick);
		float limbSwing = 0;
		float limbAmount = 0;
		// Limbs stay still while riding or dead. Babies swing three times faster, and the swing
		// amount is capped at 1.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Mean horizontal speed must reach the threshold and limbs must be moving. For example, x
		// 0.03 and z 0.01 give 0.02.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<FlytrapEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		// State data is filled in before handleAnimations so the animations can read it.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		// Applied after scale and rotation, so the lift is 0.004 blocks in world terms.
		stack.translate(0, 0.01f, 0);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone positions are offsets added to this interpolated entity position.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()), Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// A bone missing from selected is skipped along with all its children. A null requested
		// records every visited bone.
		Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Uses the same transform order as rendering. Depth stops at 128 and the map at 1024 entries.
	 * Popping in finally keeps the shared stack balanced if a step throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
		stack.pushPose();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// Each axis is a transformed unit point minus the origin, so it carries bone scale and
			// rotation and is not normalized.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoes the pivot so children start from this bone's transform, as during drawing.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, FlytrapEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
			int light, int overlay, float red, float green, float blue, float alpha) {
		// The previous capture is restored in finally, so nested or failing renders leave the
		// field as it was.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// While a capture is set, renderCubesOfBone samples bone poses instead of writing
				// vertices. The whole mesh is submitted once super finishes. That path requires
				// buffers to be a BufferSource.
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris geometry path is taken only when no glow mask pass is active.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-filled array of three.
		if (!(raw instanceof FlytrapEntity entity))
			return new double[3];
		final double scale = 0.4;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The mask applies only while draw runs. The old mask comes back even if draw throws, so
	 * passes can nest.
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
	public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes the mask rejects are dropped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
