/*
 * Draws the swarm summon entity through GeckoLib at 0.9 scale and also reports world-space bone
 * frames and default bounds through the Gecko renderer source interfaces. geckoRendererBones
 * rebuilds the entity's pose on a fresh PoseStack, runs animations unless an IK pose was already
 * evaluated, then walks the bone tree recording a position and three axis vectors per requested
 * bone, capped at 1024 entries and depth 128. actuallyRender, renderCubesOfBone and renderCube
 * share the fields gpuCapture, useShaderBoneCache and geckoGlowMask; actuallyRender and
 * geckoGlowPass set them around a draw and restore the earlier values afterward.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SwarmSummonEntity;
import net.lanvirel.entity.model.SwarmSummonModel;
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

public class SwarmSummonRenderer extends GeoEntityRenderer<SwarmSummonEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Mesh capture for the current draw; while non-null, bone cubes are sampled into it instead of
	 * drawn, and it is submitted after super.actuallyRender returns.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set per draw in actuallyRender; lets renderCubesOfBone try CubeGeometrySupport.renderBone
	 * before the GeckoLib path.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Glow mask active during geckoGlowPass; while it is set, actuallyRender turns off both the
	 * mesh capture and the shader bone cache.
	 */
	private ResourceLocation geckoGlowMask;

	public SwarmSummonRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SwarmSummonModel());
		this.f_114477_ = 0.2f;
	}

	@Override
	public RenderType getRenderType(SwarmSummonEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110473_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SwarmSummonEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
						  boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The same 0.9 is used in geckoRendererBones and geckoRendererDefaultBounds, so reported
		// frames and bounds match the drawn size.
		float s = 0.9f;
		this.scaleHeight = s;
		this.scaleWidth = s;
		float previewScale = entity.geckoPreviewScale();
		// Skipped on re-render passes and when the scale is 1.0, so the preview scale enters the
		// stack at most once per normal render call.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SwarmSummonEntity entity) {
		// Zero means GeckoLib's death rotation adds no tilt.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types get an empty map, so callers may pass any entity.
		if (!(rawEntity instanceof SwarmSummonEntity entity)) {
			return Map.of();
		}

		// The baked model is looked up here rather than taken from a render call, so this works
		// outside a draw.
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float scaleFactor = 0.9f;
		if (!Float.isFinite(scaleFactor)) return Map.of();
		stack.m_85841_(scaleFactor, scaleFactor, scaleFactor);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity ridingEntity) {
			bodyYaw = Mth.m_14189_(partialTick, ridingEntity.f_20884_, ridingEntity.f_20883_);
			// The head-body difference, passed through m_14177_, is clamped to ±85; past 50
			// degrees (square over 2500) the body turns a further fifth toward the head. Example:
			// headYaw 100 and vehicle body 0 give clampedYaw 85, bodyYaw 15, plus 17 is 32, so
			// netHeadYaw is 68.
			float clampedYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clampedYaw;
			if (clampedYaw * clampedYaw > 2500.0F) {
				bodyYaw += clampedYaw * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float eye = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * eye, 0.0F, -bed.m_122431_() * eye);
			}
		}
		// Age plus partial tick is the animation time, keeping rotations in step with the
		// interpolated positions used below.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// If an IK pose was already evaluated for this entity, the animation pass is skipped and
		// the walk reads the bones as they stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbSwingAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3.0F;
				}
				if (limbSwingAmount > 1.0F) {
					limbSwingAmount = 1.0F;
				}
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 entityMotion = entity.m_20184_();
			float motionAnimThreshold = getMotionAnimThreshold(entity);
			// Average of absolute x and z motion; with motion (0.02, 0, -0.04) it is 0.03, and the
			// entity counts as moving only if that reaches the threshold and limbSwingAmount is
			// nonzero.
			float motionThresholdInv = (float) (Math.abs(entityMotion.f_82479_) + Math.abs(entityMotion.f_82481_)) / 2.0F;
			boolean isMoving = motionThresholdInv >= motionAnimThreshold && limbSwingAmount != 0.0F;
			AnimationState<SwarmSummonEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// This 0.01 lift comes after the rotations, so it shifts every reported frame, the model
		// frame included.
		stack.m_252880_(0.0f, 0.01f, 0.0f);
		// Insertion order is model frame then depth-first bone order, but the Map.copyOf result is
		// immutable with unspecified iteration order.
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone walking pass: hierarchy transform + frame capture.
		Vec3 origin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
		);
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames with non-finite values are dropped rather than stored.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The walk returns early for any bone not in this set, so that bone's children are never
		// visited either.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(),
				requested,
				GeoBone::getName,
				GeoBone::getChildBones
		);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024 cap counts the model frame as well as bones.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(
			PoseStack stack,
			GeoBone bone,
			Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result,
			int depth,
			Set<String> requested,
			Set<?> selected
	) {
		// A null selected set disables that filter, as a null requested set does below; depth
		// beyond 128 ends the branch.
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone)) return;
		// Push here and pop in finally leave the caller's stack unchanged even when the cap
		// returns early or a transform throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);

			// A bone that is not requested still passes its transform on to its children, since
			// the recursion runs either way.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Transforming the zero point and the three unit points, then subtracting, gives
				// the bone's position and its rotated, scaled axes; with only the 0.9 model scale
				// each axis has length 0.9.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1.0F, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z)
				);
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Children are walked after moving back from the pivot, in the same order GeckoLib
			// uses when rendering.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					return;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SwarmSummonEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
							   boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Earlier values are saved and restored in finally, so a draw started while another is in
		// progress leaves the outer draw's state intact.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, no glow mask and
		// Iris entity buffers in use.
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes enter with null; the returned entity is handed back to restoreDraw in
		// finally.
		Entity previous = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) {
					// The flag records whether the render type equals RenderType.m_110473_ for
					// this entity's texture.
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submitted once, after super.actuallyRender has sampled every bone; buffers is cast
			// to BufferSource here.
			if (this.gpuCapture != null) {
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
			}
		} finally {
			this.gpuCapture = previousCapture;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(previous);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Preference order: mesh capture, then the shader bone cache when it reports the bone
		// drawn, then GeckoLib's own cube drawing.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
		} else if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			// Already drawn from the shader bone cache.
		} else {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get three zeros.
		if (!(raw instanceof SwarmSummonEntity entity)) return new double[3];
		double factor = 0.9d;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Scaled by the same 0.9 as drawing, so bounds match the rendered size.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), factor, factor, factor);
	}

	/** Runs the draw with the given glow mask texture applied, restoring the previous mask afterwards. */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The earlier mask is restored even if the draw throws, so passes can nest.
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	/** Skips cubes hidden by the active glow mask and prefers the shared cube geometry path. */
	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// A cube hidden by the mask is skipped entirely; otherwise GeckoLib draws it only when
		// CubeGeometrySupport.render returns false.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
