package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.lanvirel.entity.layer.AntArsonistAlateQueenLayer;
import net.lanvirel.entity.model.AntArsonistAlateQueenModel;
import net.lanvirel.procedures.AntQueenSizeProcedure;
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

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Renders the queen through GeckoLib and also exposes its per-bone frames and default bounds;
 * cubes can be sampled into a GPU mesh instead of drawn.
 */
public class AntArsonistAlateQueenRenderer extends GeoEntityRenderer<AntArsonistAlateQueenEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	// While set, bones are sampled into the GPU mesh capture instead of being drawn.
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Non-null only during geckoGlowPass; it then limits which cubes are drawn.
	 */
	private ResourceLocation geckoGlowMask;

	public AntArsonistAlateQueenRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new AntArsonistAlateQueenModel());
		this.shadowRadius = 2f;
		addRenderLayer(new AntArsonistAlateQueenLayer(this));
	}

	/**
	 * Invisible entities use the default render type; otherwise the entity renders translucent.
	 */
	@Override
	public RenderType getRenderType(AntArsonistAlateQueenEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, AntArsonistAlateQueenEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		// The procedure's size drives both GeckoLib scale factors.
		float scale = (float) AntQueenSizeProcedure.execute(entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass, so re-renders are not scaled twice.
		if (!isReRender && previewScale != 1.0F)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(AntArsonistAlateQueenEntity entityLivingBaseIn) {
		// Zero turns off the sideways tip-over on death.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof AntArsonistAlateQueenEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		float scale = (float) AntQueenSizeProcedure.execute(entity);
		// A non-finite size would poison every frame, so no bones are reported.
		if (!Float.isFinite(scale))
			return Map.of();
		poseStack.scale(scale, scale, scale);
		boolean sitting = entity.isPassenger() && entity.getVehicle() != null && entity.getVehicle().shouldRiderSit();
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float modelHeadYaw = headYaw - bodyYaw;
		if (sitting && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			// Head yaw relative to the vehicle body is kept within ±85 degrees. Past 50 degrees
			// (50² = 2500) the body follows by a fifth, so a 60 degree offset turns it by 12.
			float yaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - yaw;
			if (yaw * yaw > 2500)
				bodyYaw += yaw * 0.2f;
			modelHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDirection = entity.getBedOrientation();
			if (bedDirection != null) {
				float eyeHeight = entity.getEyeHeight(Pose.STANDING);
				float pivot = eyeHeight - 0.1f;
				// Shifts the model toward the bed head by eye height less 0.1.
				poseStack.translate(-bedDirection.getStepX() * pivot, 0, -bedDirection.getStepZ() * pivot);
			}
		}
		applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyYaw, partialTick);
		float limbSwingAmount = 0.0f;
		float limbSwing = 0.0f;
		if (!sitting && entity.isAlive()) {
			limbSwingAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3f;
			if (limbSwingAmount > 1f)
				limbSwingAmount = 1f;
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 motion = entity.getDeltaMovement();
		// Moving means the mean of |x| and |z| speed reaches the threshold and the limbs are
		// swinging.
		boolean moving = (float) (Math.abs(motion.x) + Math.abs(motion.z)) / 2.0f >= getMotionAnimThreshold(entity)
				&& limbSwingAmount != 0.0f;
		AnimationState<AntArsonistAlateQueenEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount,
				partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(sitting, entity.isBaby(), -modelHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		// Bones are lifted by 0.01 blocks before frames are taken.
		poseStack.translate(0.0F, 0.01f, 0.0F);
		Map<String, GeckoRendererBoneFrame> bones = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()), Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, origin);
		if (modelFrame.finite())
			bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> request = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> tree = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), request, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			if (bones.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, bone, origin, bones, 0, request, tree);
		}
		// The returned copy is immutable and Map.copyOf does not keep insertion order.
		return Map.copyOf(bones);
	}

	/**
	 * Depth-first walk that applies each bone's transforms in the same order the renderer uses. It
	 * stops at 1024 frames or past depth 128. A non-null tree prunes branches holding no requested
	 * bone, and a null request records every bone.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> bones, int depth,
			Set<String> requestedBones, Set<?> tree) {
		if (bones.size() >= 1024 || depth > 128)
			return;
		if (tree != null && !tree.contains(bone))
			return;
		// Push and pop in finally keep the stack balanced for siblings, even if a child throws.
		poseStack.pushPose();
		try {
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f pose = poseStack.last().pose();
				// Axes are transformed unit points minus the transformed centre, so they keep bone
				// scale. With scale 2 and no rotation, right is (2, 0, 0).
				org.joml.Vector3f center = pose.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f right = pose.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
				org.joml.Vector3f up = pose.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
				org.joml.Vector3f front = pose.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(center.x, center.y, center.z),
						new Vec3(right.x - center.x, right.y - center.y, right.z - center.z),
						new Vec3(up.x - center.x, up.y - center.y, up.z - center.z),
						new Vec3(front.x - center.x, front.y - center.y, front.z - center.z));
				if (frame.finite())
					bones.put(bone.getName(), frame);
			}
			// Children are placed relative to the pivot-adjusted matrix, as in the normal render.
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones())
				geckoRendererWalk(poseStack, child, origin, bones, depth + 1, requestedBones, tree);
		} finally {
			poseStack.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, AntArsonistAlateQueenEntity entity, BakedGeoModel model, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// The capture is saved and cleared so a re-render never samples into an outer capture; the
		// finally block restores it even when rendering throws.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, entity, model, renderType, bufferSource, buffer, isReRender, partialTick,
					packedLight, packedOverlay, red, green, blue, alpha);
			// Submitted only after super has walked every bone, so the mesh holds the whole model.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay,
						red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// While capturing, bone poses are only sampled, so this pass emits no vertices.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// The bone-level path is skipped during a glow pass, because the mask must be checked for
		// each cube in renderCube.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// Entities of other types get three zero extents.
		if (!(rawEntity instanceof AntArsonistAlateQueenEntity entity))
			return new double[3];
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		double scale = AntQueenSizeProcedure.execute(entity);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Runs render with mask set, then restores the outer mask, even on a throw.
	 */
	public void geckoGlowPass(ResourceLocation mask, Runnable render) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			render.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// When the helper reports it drew the cube, the default path is skipped.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
