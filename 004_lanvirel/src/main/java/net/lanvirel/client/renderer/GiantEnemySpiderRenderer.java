package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.GiantEnemySpiderEntity;
import net.lanvirel.entity.layer.GiantEnemySpiderLayer;
import net.lanvirel.entity.model.GiantEnemySpiderModel;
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

public class GiantEnemySpiderRenderer extends GeoEntityRenderer<GiantEnemySpiderEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;
	public GiantEnemySpiderRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new GiantEnemySpiderModel());
		this.shadowRadius = 1f;
		this.addRenderLayer(new GiantEnemySpiderLayer(this));
	}

	@Override
	public RenderType getRenderType(GiantEnemySpiderEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// Invisible spiders keep the default render type. Otherwise a cutout type without culling
		// is used.
		return animatable.isInvisible() ? super.getRenderType(animatable, texture, bufferSource, partialTick)
				: RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, GiantEnemySpiderEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 20;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, not on re-renders.
		if (!isReRender && previewScale != 1f) poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(GiantEnemySpiderEntity entityLivingBaseIn) {
		// Zero disables the sideways tip on death.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types yield no bones.
		if (!(rawEntity instanceof GiantEnemySpiderEntity entity)) return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 20f;
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null
				&& entity.getVehicle().shouldRiderSit();
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, body yaw follows the vehicle and head yaw is clamped to
		// ±85°. For example, head 100 and vehicle 0 clamp to 85, giving body 15. Since 85² > 2500
		// the body gains 17, reaching 32, which leaves a net head yaw of 68.
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f) bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bed = entity.getBedOrientation();
			if (bed != null) {
				float offset = entity.getEyeHeight(Pose.STANDING) - 0.1f;
				stack.translate(-bed.getStepX() * offset, 0, -bed.getStepZ() * offset);
			}
		}
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick);
		float limbSwing = 0f;
		float limbAmount = 0f;
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby()) limbSwing *= 3f;
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the average of the absolute x and z speeds meets the threshold and the
		// limbs have a nonzero swing amount.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2f) >= getMotionAnimThreshold(entity)
				&& limbAmount != 0f;
		AnimationState<GiantEnemySpiderEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick,
				moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Yaw and pitch are passed negated.
		state.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		// This is the same small lift GeoEntityRenderer applies before drawing.
		stack.translate(0, 0.01f, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// A frame is stored only when all its values are finite.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * This walks the bone tree depth-first. It stops at 1024 frames or depth 128, and skips bones
	 * outside a non-null selection.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			Set<?> selected) {
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone)) return;
		// The pop in finally keeps the stack balanced even if a bone transform throws.
		stack.pushPose();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				// Each axis is a transformed unit point minus the transformed origin. At the fixed
				// scale of 20 with no bone rotation, the x axis comes out as (20, 0, 0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children, so each child starts from this
			// bone's frame and not its pivot.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, GiantEnemySpiderEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers,
			VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// The capture is saved and restored in the finally block, so a nested render through this
		// renderer cannot leave a stale or foreign capture behind.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
		// Only the first pass builds a capture. Re-render passes always draw through the normal
		// path.
		if (!reRender && AnimatedWorldMesh.available() && type != null) {
			ResourceLocation texture = getTextureLocation(entity);
			AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
			// The capture is marked translucent only when the type is exactly the translucent
			// entity type for this texture.
			if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
		}
		super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay,
				red, green, blue, alpha);
		// Cubes were only sampled during super.actuallyRender, so the mesh is submitted once
		// afterwards. This cast requires buffers to be a BufferSource whenever a capture exists.
		if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
				red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// While a capture is active, bones are recorded and their cubes are never drawn here.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris bone path is used only outside a glow pass, so glow masking still goes through
		// renderCube.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get zero-sized bounds.
		if (!(raw instanceof GiantEnemySpiderEntity entity)) return new double[3];
		double scale = 20;
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}
	/** Runs the draw with the given glow mask active, restoring the previous mask afterwards. */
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// During a glow pass, only cubes visible in the mask are drawn.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
