package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.VoidlasherShadowCloneEntity;
import net.lanvirel.entity.model.VoidlasherShadowCloneModel;
import net.lanvirel.procedures.MothShadowCloneEntityVisualScaleProcedure;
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
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class VoidlasherShadowCloneRenderer extends GeoEntityRenderer<VoidlasherShadowCloneEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;

	public VoidlasherShadowCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new VoidlasherShadowCloneModel());
		this.shadowRadius = 2f;
	}

	@Override
	public RenderType getRenderType(VoidlasherShadowCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Invisible clones keep the default type; otherwise the texture is drawn translucent.
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.entityTranslucent(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, VoidlasherShadowCloneEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.level();
		double autoscale = 0;
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		autoscale = MothShadowCloneEntityVisualScaleProcedure.execute(world);
		// Scale is read again every frame, so changes take effect at once.
		this.scaleHeight = (float) autoscale;
		this.scaleWidth = (float) autoscale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass so re-renders do not compound the scale.
		if (!isReRender && previewScale != 1)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(VoidlasherShadowCloneEntity entityLivingBaseIn) {
		// Zero keeps the clone upright while dying.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof VoidlasherShadowCloneEntity entity))
			return Map.of();

		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		float visualScale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world);
		// A non-finite scale would poison every frame, so no frames are reported.
		if (!Float.isFinite(visualScale))
			return Map.of();

		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null && entity.getVehicle().shouldRiderSit();
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			// Head yaw relative to the vehicle's body is held within plus or minus 85 degrees.
			float clamped = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			// Past 50 degrees (2500 = 50 squared) the body turns a further fifth toward the head:
			// clamped 60 gives a net head yaw of 48.
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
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
		float limbSwing = 0;
		float limbAmount = 0;
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3;
			limbAmount = Math.min(1, limbAmount);
		}
		float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		Vec3 velocity = entity.getDeltaMovement();
		// Moving needs both average horizontal speed at the threshold and a non-zero limb amount.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2 >= getMotionAnimThreshold(entity) && limbAmount != 0;
		AnimationState<VoidlasherShadowCloneEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		// Yaw and pitch are negated for the model data.
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		// Same 0.01 lift GeoEntityRenderer applies before drawing bones, so frames line up with
		// the rendered model.
		stack.translate(0, 0.01f, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated position, so frames stay put between ticks at any partial tick.
		Vec3 origin = new Vec3(Mth.lerp(partialTick, entity.xOld, x), Mth.lerp(partialTick, entity.yOld, y), Mth.lerp(partialTick, entity.zOld, z));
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
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			Set<?> selected) {
		// Caps at 1024 frames and 128 levels so a huge or cyclic bone tree cannot run away; a null
		// selected set walks every bone.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Popped in finally so the shared stack stays balanced even if a bone transform throws.
		stack.pushPose();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every bone.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.last().pose();
				Vector3f p = m.transformPosition(new Vector3f());
				// Axes are transformed unit points minus the transformed origin, so they keep bone
				// scale: a scale of 2 with translation (1,0,0) gives p=(1,0,0) and an x axis of
				// (2,0,0).
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undone before the children so each child starts from this bone's frame without its
			// pivot offset.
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
	public void actuallyRender(PoseStack stack, VoidlasherShadowCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Saved and restored in finally so a nested render of another entity cannot leave this
		// frame's capture behind; re-render passes never capture, so they draw through the normal
		// path.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null) {
				ResourceLocation texture = getTextureLocation(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.entityTranslucent(texture));
			}
			// While a capture is set, renderCubesOfBone samples each bone's pose instead of
			// emitting vertices; the mesh is submitted once after the walk.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The Iris geometry path is skipped during a glow pass, so the mask filter in renderCube
		// still runs.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entities get all-zero bounds.
		if (!(raw instanceof VoidlasherShadowCloneEntity entity))
			return new double[3];
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		double scale = MothShadowCloneEntityVisualScaleProcedure.execute(world);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored afterwards, so glow passes can nest.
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
		// During a glow pass, only cubes visible under the mask are drawn.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
