/*
 * Draws the FlyFesterer through GeckoLib at a fixed 1.2 scale and also computes per-bone world
 * frames and default bounds for other systems to query. Cube drawing takes one of several paths,
 * chosen by three fields that actuallyRender and geckoGlowPass set around a draw and restore in
 * finally blocks: sampling into a GPU mesh capture, a shader bone cache, a glow-mask filter, or
 * the parent's vertex output. geckoRendererBones rebuilds the render transform on a fresh
 * PoseStack, runs animations unless an evaluated IK pose already exists, and walks the bone tree
 * recording frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.FlyFestererEntity;
import net.lanvirel.entity.model.FlyFestererModel;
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

public class FlyFestererRenderer extends GeoEntityRenderer<FlyFestererEntity> implements GeckoRendererBoneSource,
		GeckoRendererBoundsSource {
	/**
	 * Non-null only during super.actuallyRender when a mesh was selected; while set,
	 * renderCubesOfBone samples bone poses into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Decided per draw in actuallyRender; lets renderCubesOfBone try
	 * CubeGeometrySupport.renderBone first.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only inside geckoGlowPass; while non-null it disables GPU capture and the shader cache
	 * and hides cubes that GlowMaskSupport reports as not visible.
	 */
	private ResourceLocation geckoGlowMask;

	public FlyFestererRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new FlyFestererModel());
		this.f_114477_ = 0.1f;
	}

	@Override
	public RenderType getRenderType(FlyFestererEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource,
			float partialTick) {
		// When animatable.m_20145_() is true the parent's render type is kept; otherwise
		// RenderType.m_110473_ is built from the texture m_5478_ returns for this entity.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110473_(m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, FlyFestererEntity entity, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red,
			float green, float blue, float alpha) {
		// Reassigned on every call, before super.preRender reads them.
		this.scaleHeight = (float) 1.2;
		this.scaleWidth = (float) 1.2;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass and only when it differs from 1; for example 0.5 halves
		// the pose on all three axes before the parent's own scaling.
		if (!isReRender && previewScale != 1.0f) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red,
				green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(FlyFestererEntity entityLivingBaseIn) {
		// Zero gives the parent's death rotation no amplitude.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types have no bones here, so callers get an empty map.
		if (!(rawEntity instanceof FlyFestererEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Matches the scale preRender sets, so computed frames line up with the drawn model.
		float visualScale = (float) 1.2;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Seated case: the head-to-vehicle yaw gap is limited to ±85. With a gap of 60,
			// bodyYaw becomes headYaw − 60; since 60² = 3600 > 2500, 12 is added back, leaving
			// netHeadYaw 48.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted against the bed direction by its standing eye height minus
		// 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0f, -bed.m_122431_() * offset);
			}
		}
		// Goes through the override below, so the yaw from ultimateVisualYaw replaces bodyYaw here
		// as in normal rendering.
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are evaluated only when no IK pose has been evaluated for this entity.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0f;
			float limbAmount = 0.0f;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0f;
				limbAmount = Math.min(1.0f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Motion is the mean of |x| and |z| velocity; velocity (0.02, 0, −0.04) gives 0.03,
			// compared against the threshold, and needs a non-zero limb amount.
			boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0f) >= getMotionAnimThreshold(
					entity) && limbAmount != 0.0f;
			AnimationState<FlyFestererEntity> state = new AnimationState<>(
					entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// Small upward offset applied before any frame is sampled.
		stack.m_252880_(0.0f, 0.01f, 0.0f);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Restricts the walk to the bones returned for the requested names; a null set means every
		// bone is walked.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName,
				GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The map is capped at 1024 entries across all roots and depths.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Callers receive an immutable copy; insertion order from the walk is not kept.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result,
			int depth, Set<String> requested, Set<?> selected) {
		// Depth above 128 stops recursion, bounding stack use on deep or cyclic hierarchies.
		if (result.size() >= 1024 || depth > 128)
			return;
		if (selected != null && !selected.contains(bone))
			return;
		// Every push is paired with the pop in finally, so early returns from the child loop leave
		// the stack balanced.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// The origin and unit-axis points are transformed and subtracted, so each axis
				// vector carries rotation and accumulated scale; with only the 1.2 scale, x
				// becomes (1.2, 0, 0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				// Model-space positions are offset by the entity's interpolated world position.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot translation is undone after sampling, so children inherit the same matrix
			// they would have during rendering.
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

	private float ultimateVisualYaw(FlyFestererEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(FlyFestererEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		// Only the yaw is replaced; age and partialTick pass through unchanged.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, FlyFestererEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// Previous values are saved and restored in finally, so a nested render cannot leave this
		// draw's capture or cache flag behind.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; the returned value is handed back to restoreDraw when the draw
		// ends.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// GPU capture is attempted only on the first pass, with a render type, outside a glow
			// pass, and when AnimatedWorldMesh reports it is available.
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue,
					alpha);
			// Submitted after the parent has visited every bone, so the capture holds all sampled
			// poses; buffers must be a BufferSource for this cast.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red,
						green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// Capture wins; otherwise the shader path is tried and the parent draws only if that path
		// is off or returns false.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
		} else if (!useShaderBoneCache || !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue,
				alpha)) {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof FlyFestererEntity entity))
			return new double[3];
		double scale = (double) 1.2;
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// Model bounds are scaled by the same 1.2 used for drawing, on each axis.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The mask is restored even if draw throws, so nested glow passes unwind correctly.
		ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green,
			float blue, float alpha) {
		// In a glow pass, cubes hidden by the mask are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means the cube was already drawn, so the parent is not called.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
