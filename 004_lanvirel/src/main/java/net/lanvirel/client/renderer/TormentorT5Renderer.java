package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorT5Entity;
import net.lanvirel.entity.model.TormentorT5Model;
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
import net.minecraft.world.level.Level;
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

public class TormentorT5Renderer extends GeoEntityRenderer<TormentorT5Entity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private ResourceLocation geckoGlowMask;
	public TormentorT5Renderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorT5Model());
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(TormentorT5Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.isInvisible())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		else if ((bodyArgb(animatable) >>> 24) < 255)
			return RenderType.entityTranslucent(getTextureLocation(animatable));
		else
			return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorT5Entity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		Level world = entity.level();
		float scale = (float) TinyTormentorProcedure.execute();
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		var previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass, because re-renders share this pose stack and would
		// compound the scale.
		if (!isReRender && previewScale != 1f)
			poseStack.scale(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorT5Entity entityLivingBaseIn) {
		return 0;
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float frame) {
		// Any other entity type yields no bones rather than an error.
		if (!(rawEntity instanceof TormentorT5Entity entity))
			return Map.of();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// A separate pose stack rebuilds the model transform outside rendering, so the live render
		// stack is never touched.
		PoseStack p = new PoseStack();
		double _ax = entity.getX(), _ay = entity.getY(), _az = entity.getZ();
		Level world = entity.level();
		float scale = (float) TinyTormentorProcedure.execute();
		// A NaN or infinite scale would poison every frame, so nothing is reported.
		if (!Float.isFinite(scale))
			return Map.of();
		p.scale(scale, scale, scale);
		boolean shouldSit = entity.isPassenger() && (entity.getVehicle() != null && entity.getVehicle().shouldRiderSit());
		float bodyYaw = Mth.rotLerp(frame, entity.yBodyRotO, entity.yBodyRot);
		float headYaw = Mth.rotLerp(frame, entity.yHeadRotO, entity.yHeadRot);
		float _net = headYaw - bodyYaw;
		if (shouldSit && entity.getVehicle() instanceof LivingEntity lv) {
			bodyYaw = Mth.rotLerp(frame, lv.yBodyRotO, lv.yBodyRot);
			float set = headYaw - bodyYaw;
			float f1 = Mth.wrapDegrees(set);
			// A seated rider's body stays within 85 degrees of the head. Past 50 degrees (50² =
			// 2500) the body turns back 20% toward the head: at 70, bodyYaw = head - 70 + 14 =
			// head - 56.
			float f2 = Mth.clamp(f1, -85f, 85f);
			bodyYaw = headYaw - f2;
			if (f2 * f2 > 2500.0F)
				bodyYaw = bodyYaw + f2 * 0.2F;
			_net = headYaw - bodyYaw;
		}
		if (entity.getPose() == Pose.SLEEPING) {
			Direction bedDir = entity.getBedOrientation();
			if (bedDir != null) {
				// A sleeping entity is shifted opposite the bed direction by standing eye height
				// less 0.1.
				float eye = entity.getEyeHeight(Pose.STANDING) - 0.1F;
				p.translate(-bedDir.getStepX() * eye, 0, -bedDir.getStepZ() * eye);
			}
		}
		applyRotations(entity, p, entity.tickCount + frame, bodyYaw, frame);
		float _lmSwingAmount = 0;
		float limbSwing = 0;
		if (!shouldSit && entity.isAlive()) {
			_lmSwingAmount = entity.walkAnimation.speed(frame);
			limbSwing = entity.walkAnimation.position(frame);
			if (entity.isBaby())
				limbSwing *= 3f;
			// Swing amount is capped at 1. Riders and dead entities keep both limb values at 0.
			if (_lmSwingAmount > 1f)
				_lmSwingAmount = 1f;
		}
		float pt = Mth.lerp(frame, entity.xRotO, entity.getXRot());
		Vec3 mv = entity.getDeltaMovement();
		// Horizontal speed is the mean of |x| and |z|; vertical motion is ignored.
		float motionLen = (float) (Math.abs(mv.x) + Math.abs(mv.z)) / 2;
		boolean inMotion = motionLen >= this.getMotionAnimThreshold(entity) && _lmSwingAmount != 0;
		AnimationState<TormentorT5Entity> itemState = new AnimationState(entity, limbSwing, _lmSwingAmount, frame, inMotion);
		long instanceId = getInstanceId(entity);
		itemState.setData(DataTickets.TICK, entity.getTick(entity));
		itemState.setData(DataTickets.ENTITY, entity);
		itemState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.isBaby(), -_net, -pt));
		this.getGeoModel().addAdditionalStateData(entity, instanceId, itemState::setData);
		// Animations run here so that bone transforms match the current animation frame.
		this.getGeoModel().handleAnimations(entity, instanceId, itemState);
		p.translate(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 base = new Vec3(Mth.lerp(frame, entity.xOld, _ax), Mth.lerp(frame, entity.yOld, _ay), Mth.lerp(frame, entity.zOld, _az));
		var modelFrame = GeckoRendererSources.modelFrame(p, base);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		var requested = GeckoRendererSources.requestedBones(rawEntity);
		var selected = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone topLevelBone : model.topLevelBones()) {
			// The map holds at most 1024 entries, the model frame included.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(p, topLevelBone, base, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	// Walks the selected bone hierarchy, recording a world-space frame for each requested bone (bounded in count and depth).
	private static void geckoRendererWalk(PoseStack p, GeoBone bone, Vec3 base, java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<GeoBone> selected) {
		// Recursion depth is capped at 128 as well as the 1024-entry limit.
		if (result.size() >= 1024 || depth > 128)
			return;
		// With a null selection every bone is walked; with a null request every walked bone is
		// recorded.
		if (selected != null && !selected.contains(bone))
			return;
		p.pushPose();
		try {
			// This order (translate, pivot, rotate, scale) matches GeckoLib's own bone rendering,
			// so frames line up with the drawn model.
			RenderUtils.translateMatrixToBone(p, bone);
			RenderUtils.translateToPivotPoint(p, bone);
			RenderUtils.rotateMatrixAroundBone(p, bone);
			RenderUtils.scaleMatrixForBone(p, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = p.last().pose();
				Vector3f o = m.transformPosition(new Vector3f());
				Vector3f px = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f py = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f pz = m.transformPosition(new Vector3f(0f, 0f, 1f));
				// Each axis is a transformed unit vector minus the transformed origin, so its
				// length carries the scale: under a scale of 0.5 every axis is 0.5 long.
				var frame = new GeckoRendererBoneFrame(base.add(o.x, o.y, o.z), new Vec3(px.x-o.x, px.y-o.y, px.z-o.z), new Vec3(py.x-o.x, py.y-o.y, py.z-o.z), new Vec3(pz.x-o.x, pz.y-o.y, pz.z-o.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children are walked, as in normal bone
			// rendering.
			RenderUtils.translateAwayFromPivotPoint(p, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(p, child, base, result, depth + 1, requested, selected);
			}
		} finally {
			// Popping in finally keeps the stack balanced even if a child throws.
			p.popPose();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorT5Entity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The previous capture is restored in the finally block, so a nested or failed render
		// never leaves another pass's capture active.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		try {
			// Re-render passes never capture, so each frame builds at most one mesh capture.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null) {
				ResourceLocation texture = getTextureLocation(animatable);
				var mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.entityTranslucent(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submitted after super.actuallyRender, once every bone has been sampled into the
			// capture.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource)bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// While a capture is active, bones are only sampled for the GPU mesh and no vertices reach
		// the buffer.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// The bone-level path is skipped during a glow pass; it is not given this renderer, so
		// renderCube's per-cube mask filter would not run.
		if (AnimatedWorldMesh.usesIrisEntityBuffers() && geckoGlowMask == null
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof TormentorT5Entity entity))
			return new double[3];
		double _ax = entity.getX(), _ay = entity.getY(), _az = entity.getZ();
		Level world = entity.level();
		double scale = TinyTormentorProcedure.execute();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation previous = geckoGlowMask;
		// The previous mask is restored even if draw throws, so glow passes can nest.
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = previous;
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

	public static int bodyArgb(TormentorT5Entity entity) {
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorT5Entity entity) {
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorT5Entity entity, float partialTick, int packedLight) {
		Color original = super.getRenderColor(entity, partialTick, packedLight);
		int tint = bodyArgb(entity);
		// Opaque white leaves the color unchanged, so the multiply is skipped.
		if (tint == 0xFFFFFFFF)
			return original;
		int result = EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}
}
