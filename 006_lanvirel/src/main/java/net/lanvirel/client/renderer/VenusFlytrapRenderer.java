/*
 * Renders the Venus flytrap entity through GeckoLib and gives other renderer code each bone's
 * world frame and the model's default bounds. geckoRendererBones rebuilds the pose stack that
 * drawing would use (scale, yaw handling, rotations) and runs the animation controllers unless an
 * IK pose was already evaluated. It then walks the bone tree and records each selected bone's
 * position and axes, offset by the interpolated entity position. During a draw, actuallyRender and
 * geckoGlowPass set the gpuCapture, useShaderBoneCache and geckoGlowMask fields, which
 * renderCubesOfBone and renderCube read to pick a drawing path. Each field is restored in a
 * finally block, so nested or failing draws leave the outer state intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.VenusFlytrapEntity;
import net.lanvirel.entity.model.VenusFlytrapModel;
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

public class VenusFlytrapRenderer extends GeoEntityRenderer<VenusFlytrapEntity>
        implements GeckoRendererBoneSource,
        GeckoRendererBoundsSource {
	/**
	 * Mesh capture for the current top-level draw; while non-null, renderCubesOfBone samples bone
	 * transforms instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only within an actuallyRender call that is not a re-render, has a render type, has no
	 * glow mask and sees Iris entity buffers; it lets renderCubesOfBone try
	 * CubeGeometrySupport.renderBone.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only for the span of a geckoGlowPass draw; while non-null, cubes failing
	 * GlowMaskSupport.visible are skipped and both mesh capture and the shader bone cache are
	 * turned off.
	 */
	private ResourceLocation geckoGlowMask;

	public VenusFlytrapRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new VenusFlytrapModel());
		f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(VenusFlytrapEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When this entity check holds, GeckoLib's default render type is kept; otherwise the type
		// is built from the entity's texture.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, VenusFlytrapEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// Width and height scaling are reset each frame so only the preview scale sizes the model;
		// it is skipped on re-render passes so it is not applied twice (0.5 twice would give
		// 0.25).
		this.scaleWidth = 1f;
		this.scaleHeight = 1f;
		float previewScale = entity.geckoPreviewScale();
		if (!isReRender && previewScale != 1f) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}

		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(VenusFlytrapEntity animatable) {
		// Returning 0 removes the death tilt that GeckoLib's applyRotations would otherwise add.
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Entities of any other type get an empty map, meaning no bones.
		if (!(rawEntity instanceof VenusFlytrapEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 1f;
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle the body follows the vehicle and the head offset is clamped to ±85;
		// past 50 degrees (2500 is 50 squared) the body turns a further fifth of it, e.g. clamped
		// 60 adds 12, leaving a net head yaw of 48.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity living) {
			bodyYaw = Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f) {
				bodyYaw += clamped * 0.2f;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity with a bed direction is shifted against that direction by the
		// standing-pose value less 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
			}
		}
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

		// Controllers run here only when GeckoRendererSources reports no evaluated IK pose;
		// otherwise the bones are read as they stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbAmount = 0f;
			// Limb values stay zero while sitting or when the m_6084_ check fails; the m_6162_
			// case triples the swing, and the amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				if (limbAmount > 1f)
					limbAmount = 1f;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			float motionThreshold = this.getMotionAnimThreshold(entity);
			Vec3 velocity = entity.m_20184_();
			// Movement is the mean of absolute X and Z velocity, e.g. (0.1, 0, -0.05) gives 0.075,
			// compared against the threshold; a zero limb amount never counts as moving.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= motionThreshold && limbAmount != 0;

			AnimationState<VenusFlytrapEntity> state = new AnimationState<VenusFlytrapEntity>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}

		stack.m_252880_(0, 0.01f, 0);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated entity position; bone positions from the stack are offsets added to it.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames that fail finite() are left out of the result.
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}

		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Only bones in the selected hierarchy are visited, and the result is capped at 1024
		// entries across all roots.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an immutable map whose iteration order is unspecified, so the
		// LinkedHashMap order is not kept.
		return Map.copyOf(result);
	}

	/**
	 * A null selected visits every bone and a null requested records every visited bone; a pruned
	 * bone drops its whole subtree. Depth over 128 or 1024 entries stops the walk.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The pop in finally keeps the caller's stack balanced even if a transform throws.
		stack.m_85836_();
		try {
			// These four steps follow the order of GeckoLib's renderRecursively, so the frames
			// match the drawn geometry.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Moving the origin and three unit points and subtracting the moved origin gives
				// axes that include scale; a bone scaled 2 on X with no rotation yields (2, 0, 0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Children start from this bone's frame after leaving the pivot, as in GeckoLib's own
			// walk.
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
	public void actuallyRender(PoseStack stack, VenusFlytrapEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// Saved so a nested actuallyRender call restores the outer draw's capture and cache flag.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes enter with null; the returned entity is handed back to restoreDraw in
		// finally.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				// select may return null, in which case the draw falls through to normal cube
				// rendering.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) {
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// The capture is sampled bone by bone during super's walk and submitted once
			// afterwards; buffers must then be a BufferSource or the cast throws.
			if (this.gpuCapture != null) {
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
			}
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Capture sampling takes precedence, then the shader bone cache if it reports success,
		// then GeckoLib's default.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof VenusFlytrapEntity entity)) {
			// Other entity types get zero bounds of length 3.
			return new double[3];
		}
		double scale = 1.0;
		return ModelBoundsSupport
				.scaled(ModelBoundsSupport.model(getGeoModel().getBakedModel(getGeoModel().getModelResource(entity))),
						scale, scale, scale);
	}

	/**
	 * Runs draw with the given texture as the glow mask and restores the previous mask afterwards,
	 * so nested passes unwind correctly.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation glowMask = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = glowMask;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		// A true result means CubeGeometrySupport drew the cube, so GeckoLib's path is skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
