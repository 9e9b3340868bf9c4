/*
 * Draws a GeckoLib-animated entity at a fixed 0.9 scale and also gives other code per-bone
 * world-space frames and default model bounds through two interfaces. geckoRendererBones rebuilds
 * the pose transforms the renderer applies (scale, sitting yaw, sleeping offset, rotations). It
 * runs the animation handler unless an evaluated IK pose already exists, then walks the bone tree
 * and records a position and three axis vectors for each requested bone. actuallyRender,
 * renderCubesOfBone and renderCube share three instance fields that are set for one draw and
 * restored in finally blocks, so nested draws see their own values. geckoGlowPass sets a glow mask
 * around a caller's draw, which switches off the GPU and shader paths and filters cubes.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.LongLegsTinyEntity;
import net.lanvirel.entity.model.LongLegsTinyModel;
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

public class LongLegsTinyRenderer extends GeoEntityRenderer<LongLegsTinyEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; renderCubesOfBone then samples
	 * bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Recomputed for each draw; lets renderCubesOfBone try CubeGeometrySupport.renderBone before
	 * the GeckoLib vertex path.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw.
	 */
	private ResourceLocation geckoGlowMask;

	public LongLegsTinyRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new LongLegsTinyModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(LongLegsTinyEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When this check on the entity is true the GeckoLib default render type is kept;
		// otherwise a type is built from the entity's texture.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, LongLegsTinyEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Reset on every preRender; geckoRendererBones and geckoRendererDefaultBounds repeat the
		// same 0.9 literal, so all three must change together.
		this.scaleHeight = 0.9f;
		this.scaleWidth = 0.9f;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass, not on re-renders, and skipped when the factor is
		// exactly 1.
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types yield an empty map.
		if (!(rawEntity instanceof LongLegsTinyEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 0.9f;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		// Sitting needs a non-null vehicle that reports shouldRiderSit.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding a living vehicle takes body yaw from the vehicle, clamps head-minus-body to [-85,
		// 85] and, past 50 degrees, turns the body a fifth of the way toward the head; head 100
		// and vehicle 20 give clamped 80, so body becomes 20 + 16 = 36 and net head yaw 64.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity with a direction is shifted against that direction's x and z steps by
		// the standing-pose value minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// An already evaluated IK pose is left in place rather than overwritten by a fresh
		// animation pass.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbAmount = 0f;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				// Swing is tripled when m_6162_ is true, and swing amount is capped at 1.
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Uses the mean of absolute x and z velocity; x 0.03 and z 0.01 give 0.02, which is
			// compared with the threshold.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= this.getMotionAnimThreshold(entity)
					&& limbAmount != 0;
			AnimationState<LongLegsTinyEntity> state = new AnimationState<>(
					entity,
					limbSwing,
					limbAmount,
					partialTick,
					moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit,
					entity.m_6162_(), -netHeadYaw, -headPitch));
			// Extra state data is added before handleAnimations so the animation step can read it.
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		stack.m_252880_(0, 0.01f, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated entity position; every frame position is this origin plus the bone's
		// transformed local point.
		Vec3 origin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Restricts the walk to bones in this set; a null set lets every bone through.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The result holds at most 1024 entries, the model frame included.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy, so callers cannot change the map.
		return Map.copyOf(result);
	}

	/**
	 * Applies each bone's transforms in GeckoLib order, records the bone, then moves off the pivot
	 * so children start from this bone's frame; the finally pop keeps the stack balanced on early
	 * returns and exceptions, and depth over 128 stops recursion.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Axes are the images of unit vectors minus the origin's image, so they carry
				// rotation and scale; a 0.9 scale yields axes of length 0.9.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Frames with non-finite parts are dropped.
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
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, LongLegsTinyEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Previous values are saved so a nested draw restores the outer draw's state in finally.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader cache is used only on a first pass with a render type, no glow mask, and Iris
		// entity buffers in use.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null to enterDraw; the returned value is handed back to restoreDraw.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// The super draw has fed every bone through renderCubesOfBone into the capture, so it
			// is complete when it is submitted here.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// While capturing, the bone's pose is only sampled and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The GeckoLib vertex path runs only when renderBone returns false.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get three zero values.
		if (!(raw instanceof LongLegsTinyEntity entity))
			return new double[3];
		double scale = 0.9;
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The previous mask is restored in finally, so nested glow passes unwind correctly even if the
	 * draw throws.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
		// skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result from CubeGeometrySupport.render means the cube is already drawn.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
