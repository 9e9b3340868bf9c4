package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ButterflyBewitcherGiantEntity;
import net.lanvirel.entity.model.ButterflyBewitcherGiantModel;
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
 * Exposes bone frames and model bounds computed with the same 2.4 scale used for drawing, so both
 * must change together.
 */
public class ButterflyBewitcherGiantRenderer extends GeoEntityRenderer<ButterflyBewitcherGiantEntity> implements
		GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;

	public ButterflyBewitcherGiantRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ButterflyBewitcherGiantModel());
		// No shadow is drawn for this entity.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(ButterflyBewitcherGiantEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Visible entities use a cutout, no-cull type so both faces of flat parts render;
		// invisible ones keep the default choice.
		return animatable.isInvisible() ? super.getRenderType(animatable, texture, bufferSource, partialTick)
				: RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ButterflyBewitcherGiantEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 2.4F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Preview scale is applied only on the first pass, never on re-render passes.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Replays the render pose setup without drawing, returning world-space frames keyed by bone
	 * name. Unknown entity types give an empty map.
	 */
	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof ButterflyBewitcherGiantEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 2.4F;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null
				&& entity.getVehicle().shouldRiderSit();
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding, the body follows the vehicle and the head may turn at most 85 degrees from
		// it; past 50 degrees (2500 = 50 squared) the body turns 20% toward the head. Example:
		// clamped 60 moves the body 12, leaving a net head yaw of 48.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction direction = entity.getBedOrientation();
			if (direction != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				stack.translate(-direction.getStepX() * offset, 0, -direction.getStepZ() * offset);
			}
		}
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick);
		float limbSwing = 0;
		float limbAmount = 0;
		// Riders and dead entities keep zero limb swing, so the moving flag below stays false.
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3;
			limbAmount = Math.min(1, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving needs the mean of horizontal |x| and |z| speed to reach the threshold and some
		// limb motion.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= this.getMotionAnimThreshold(entity)
				&& limbAmount != 0;
		AnimationState<ButterflyBewitcherGiantEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		stack.translate(0, 0.01F, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// A null requested set records every visited bone; a null selected set walks every bone.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf yields an unmodifiable map and does not keep the insertion order of result.
		return Map.copyOf(result);
	}

	/**
	 * Recursion stops at 1024 entries or depth 128. Each axis is a transformed unit vector minus
	 * the pivot, so its length carries the 2.4 scale and bone scale. Non-finite frames are
	 * dropped, and a repeated bone name keeps the last frame.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<GeoBone> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children compose from the bone's unpivoted matrix, matching how cubes are
			// positioned.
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
	public void actuallyRender(PoseStack stack, ButterflyBewitcherGiantEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The previous capture is restored in finally, so nested or failing renders leave the
		// outer capture intact.
		var previous = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Re-render passes never capture; they draw normally.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = this.getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submitted after super so every bone has been sampled.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// While capturing, bones are sampled instead of drawn; no vertices reach the buffer.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// The alternative bone path is skipped during glow passes so the mask check in renderCube
		// still runs per cube.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get zero bounds.
		if (!(raw instanceof ButterflyBewitcherGiantEntity entity))
			return new double[3];
		double scale = 2.4;
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The mask applies only while draw runs and is restored even if draw throws, so nested passes
	 * keep the outer mask.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes not visible under the mask are skipped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
