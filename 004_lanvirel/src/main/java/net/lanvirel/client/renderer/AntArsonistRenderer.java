package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.AntArsonistEntity;
import net.lanvirel.entity.layer.AntArsonistLayer;
import net.lanvirel.entity.model.AntArsonistModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AntArsonistRenderer extends GeoEntityRenderer<AntArsonistEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	// Active mesh capture for the current render call; when set, bones are sampled instead of drawn cube by cube
	private AnimatedWorldMesh.Capture gpuCapture;
	// Texture used to filter cubes during a glow pass; null outside of one
	private ResourceLocation geckoGlowMask;
	public AntArsonistRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new AntArsonistModel());
		this.shadowRadius = 0f;
		this.addRenderLayer(new AntArsonistLayer(this));
	}

	@Override
	public RenderType getRenderType(AntArsonistEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			// Visible entities always use cutout without culling on their own texture.
			return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, AntArsonistEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		float visualScale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = visualScale;
		this.scaleWidth = visualScale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass, because re-render passes reuse the pose stack that was
		// already scaled here.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.scale(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(AntArsonistEntity entityLivingBaseIn) {
		// No sideways tilt while dying.
		return 0;
	}

	// Rebuilds the render transform off-screen and returns world-space frames for the model and its bones
	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof AntArsonistEntity entity))
			return java.util.Map.of();
		software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
		net.minecraft.world.level.Level world = entity.level();
		double x = entity.getX(), y = entity.getY(), z = entity.getZ();
		float visualScale = (float) net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure.execute(entity);
		// A NaN or infinite scale would make every frame non-finite, so it returns an empty map
		// instead.
		if (!Float.isFinite(visualScale))
			return java.util.Map.of();
		stack.scale(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null && entity.getVehicle().shouldRiderSit();
		float bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = net.minecraft.util.Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
			bodyYaw = net.minecraft.util.Mth.rotLerp(partialTick, vehicle.yBodyRotO, vehicle.yBodyRot);
			float clamped = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			// 2500 is 50 squared. Past 50 degrees of head offset the body turns a further fifth of
			// it, e.g. clamped 60 adds 12 degrees.
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.getPose() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bed = entity.getBedOrientation();
			if (bed != null) {
				// Shifts the body along the bed direction by standing eye height minus 0.1.
				float offset = entity.getEyeHeight(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.translate(-bed.getStepX() * offset, 0.0F, -bed.getStepZ() * offset);
			}
		}
		this.applyRotations(entity, stack, entity.tickCount + partialTick, bodyYaw, partialTick);
		float limbSwing = 0f, limbAmount = 0f;
		if (!shouldSit && entity.isAlive()) {
			limbAmount = entity.walkAnimation.speed(partialTick);
			limbSwing = entity.walkAnimation.position(partialTick);
			if (entity.isBaby())
				limbSwing *= 3.0f;
			// Walk speed is capped at 1 before it reaches the animation state.
			limbAmount = Math.min(1f, limbAmount);
		}
		float headPitch = net.minecraft.util.Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
		net.minecraft.world.phys.Vec3 velocity = entity.getDeltaMovement();
		// Uses the average of |vx| and |vz|, e.g. 0.1 and 0.02 give 0.06. A zero limb amount
		// (sitting or dead) never counts as moving.
		boolean moving = (float) (Math.abs(velocity.x) + Math.abs(velocity.z)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0;
		software.bernie.geckolib.core.animation.AnimationState<AntArsonistEntity> state =
				new software.bernie.geckolib.core.animation.AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
		state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
		state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
				new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.isBaby(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		// Matches the small lift the renderer applies before drawing bones, so the frames line up
		// with the drawn model.
		stack.translate(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				net.minecraft.util.Mth.lerp(partialTick, entity.xOld, entity.getX()),
				net.minecraft.util.Mth.lerp(partialTick, entity.yOld, entity.getY()),
				net.minecraft.util.Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Caps the total at 1024 frames across all roots, with the model frame included in
			// that count.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The returned map is unmodifiable and does not keep the insertion order of the
		// LinkedHashMap.
		return java.util.Map.copyOf(result);
	}

	// Depth-first walk over the bone tree, capped at 1024 frames and a depth of 128
	private static void geckoRendererWalk(com.mojang.blaze3d.vertex.PoseStack stack, GeoBone bone, net.minecraft.world.phys.Vec3 origin,
			java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		// A null selected set means no filter. A bone outside it is skipped together with its
		// whole subtree.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.pushPose();
		try {
			software.bernie.geckolib.util.RenderUtils.translateMatrixToBone(stack, bone);
			software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(stack, bone);
			software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundBone(stack, bone);
			software.bernie.geckolib.util.RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every bone. Otherwise only named bones get a frame, but
			// every selected bone is still walked so that its children inherit its transform.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.last().pose();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				// Axes are transformed unit points minus the origin, so they carry scale and
				// rotation and are not normalized. With a scale of 2 and no rotation, the x axis
				// is (2,0,0).
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.add(p.x, p.y, p.z),
						new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoes the pivot offset before the children, following the order used when drawing,
			// so each child starts from this bone's frame.
			software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			// Popped in finally so the stack stays balanced on early return or exception.
			stack.popPose();
		}
	}

	private float ultimateVisualYaw(AntArsonistEntity entity, float partialTicks, float fallbackYaw) {
		return entity.ultimateSampleVisualYaw(partialTicks, fallbackYaw);
	}

	@Override
	protected void applyRotations(AntArsonistEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		super.applyRotations(entity, poseStack, ageInTicks, this.ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, AntArsonistEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The previous capture is saved and restored in the finally block, so a nested render call
		// cannot leave this field pointing at the wrong mesh, even when the render throws.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		try {
			// Capture only starts on the first pass. Re-render passes from layers draw cube by
			// cube as usual.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null) {
					// The translucent flag is set only when the render type is exactly
					// entityTranslucent for this entity's texture.
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
				}
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (this.gpuCapture != null) {
				// Submits once, after super has walked every bone, so the mesh holds samples from
				// the whole model.
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
			}
		} finally {
			this.gpuCapture = previousCapture;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue,
			float alpha) {
		// While a capture is active, no vertices are written here. Glow filtering and cube
		// geometry support are skipped for this bone.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// The glow mask filter runs per cube in renderCube, so the bone-level geometry path is
		// taken only outside a glow pass.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && this.geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		if (raw instanceof net.lanvirel.entity.AntArsonistEntity entity) {
			net.minecraft.world.level.Level world = entity.level();
			double x = entity.getX(), y = entity.getY(), z = entity.getZ();
			double scale = net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure.execute(entity);
			software.bernie.geckolib.cache.object.BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Any other entity gets zero bounds.
		return new double[3];
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = this.geckoGlowMask;
		try {
			// The mask holds only while draw runs. The outer mask, or null, comes back afterwards,
			// even on exception.
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(
			PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that the mask does not show are dropped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
			return;
		}
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
