package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.lanvirel.entity.layer.TormentorVoidlasherSummonLayer;
import net.lanvirel.entity.model.TormentorVoidlasherSummonModel;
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

public class TormentorVoidlasherSummonRenderer
		extends
		GeoEntityRenderer<TormentorVoidlasherSummonEntity>
		implements
		GeckoRendererBoneSource,
		GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;

	public TormentorVoidlasherSummonRenderer(EntityRendererProvider.Context renderManager) {

		super(renderManager, new TormentorVoidlasherSummonModel());
		this.shadowRadius = 3f;
		this.addRenderLayer(new TormentorVoidlasherSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(TormentorVoidlasherSummonEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// Visible entities ignore the texture argument and use their own texture with cutout and
		// no culling.
		return RenderType.entityCutoutNoCull(this.getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorVoidlasherSummonEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 50f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Preview scale is applied only on the main pass; a value of 1 is skipped.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorVoidlasherSummonEntity entityLivingBaseIn) {
		// Dying entities do not tip over.
		return 0.0F;
	}

	/**
	 * Rebuilds the renderer's pose chain outside a frame to give world-space bone frames. Entities
	 * of other types get an empty map.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorVoidlasherSummonEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 50.0F;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null && entity.getVehicle().shouldRiderSit();
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			// Head yaw relative to the vehicle's body is clamped to ±85°. Past 50° (2500 = 50²)
			// the body turns a further 20% of it. For 70°, net head yaw is 70 − 14 = 56.
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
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
		// This goes through the override, so the ultimate visual yaw applies here too.
		applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0F;
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving means the mean of |vx| and |vz| reaches the threshold while limbs are swinging.
		boolean moving = ((float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F) >= getMotionAnimThreshold(entity)
				&& limbAmount != 0.0F;
		AnimationState<TormentorVoidlasherSummonEntity> state = new AnimationState<>(entity, limbSwing, limbAmount,
				partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		// The 0.01 lift comes after animation and before any frame is read.
		stack.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The result is an immutable copy.
		return Map.copyOf(result);
	}

	// Records the world-space frame of each requested bone while descending the selected hierarchy.
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Caps are 1024 frames and depth 128. A null selection walks every bone.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null request set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				// Each axis is a transformed unit vector minus the transformed origin, so it keeps
				// the scale. With only the 50x stack scale and no bone scale, the x axis is 50
				// long.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x(), p.y(), p.z()),
						new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()),
						new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()),
						new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children start from the bone's transform with its pivot offset undone, in the same
			// order GeckoLib uses when drawing.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the shared stack balanced, including on the early return at
			// the cap.
			stack.popPose();
		}
	}

	private float ultimateVisualYaw(TormentorVoidlasherSummonEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	protected void applyRotations(TormentorVoidlasherSummonEntity entity, PoseStack stack, float age, float bodyYaw,
			float partialTick) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, TormentorVoidlasherSummonEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
			int light, int overlay, float red, float green, float blue, float alpha) {
		// Keep the outer capture and start this call with none, so a nested render cannot sample
		// into another call's mesh; the finally block restores the outer capture even if rendering
		// throws.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Capture only on the main pass with a render type; re-render passes such as layers
			// always draw cubes normally.
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh,
							type == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red,
					green, blue, alpha);
			// While a capture is active, super only records bone poses (see renderCubesOfBone),
			// and the mesh is drawn once here. The cast requires buffers to be a
			// MultiBufferSource.BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue,
						alpha);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// With a capture active, the bone's pose is sampled and no cube vertices are emitted.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The whole-bone path is skipped during a glow pass so that renderCube can filter each
		// cube against the mask.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get {0, 0, 0}.
		if (!(raw instanceof TormentorVoidlasherSummonEntity entity))
			return new double[3];
		double scale = 50.0;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The mask holds only while draw runs and is restored even if draw throws, so nested passes
	 * get the outer mask back.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// Under a glow mask, cubes the mask does not show are skipped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
