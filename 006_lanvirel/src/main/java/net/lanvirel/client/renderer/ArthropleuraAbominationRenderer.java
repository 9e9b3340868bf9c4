/*
 * Renders the arthropleura abomination with GeckoLib at three times model size, and also gives
 * other code world-space bone frames and default model bounds for it. The bone-frame path rebuilds
 * the pose a draw would use (scale, yaw, sleeping offset, rotations), drives the animation unless
 * an IK pose was already evaluated, then walks the bone tree and records each requested bone's
 * position and axes. When drawing, bone cubes go to a GPU mesh capture, a shader bone cache, a
 * cube geometry helper or the base path, in that order. Three fields hold per-draw state, and each
 * method that sets them restores the old values afterwards.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ArthropleuraAbominationEntity;
import net.lanvirel.entity.model.ArthropleuraAbominationModel;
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

public class ArthropleuraAbominationRenderer extends GeoEntityRenderer<ArthropleuraAbominationEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * samples bone poses instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only on a first pass that has a render type and no glow mask, while Iris entity buffers
	 * are in use.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass; it turns off GPU capture and the shader cache, and
	 * renderCube uses it to filter cubes.
	 */
	private ResourceLocation geckoGlowMask;

	public ArthropleuraAbominationRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ArthropleuraAbominationModel());
		this.f_114477_ = 0.9f;
	}

	@Override
	public RenderType getRenderType(ArthropleuraAbominationEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		return animatable.m_20145_() ? super.getRenderType(animatable, texture, bufferSource, partialTick)
				: RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ArthropleuraAbominationEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 3.0F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass, so a re-render does not scale a second time; for
		// example, a preview scale of 0.5 halves the stack before the base pre-render runs.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields an empty map.
		if (!(rawEntity instanceof ArthropleuraAbominationEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Kept equal to the scale in preRender so the frames line up with the drawn model.
		float visualScale = 3.0F;
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// While sitting, body yaw comes from the vehicle and the head offset is clamped to ±85;
		// past 50 degrees (2500 is 50 squared), the body turns a further 20% toward the head.
		// Example: head 100, vehicle 0 gives clamped 85, body 15 + 17 = 32, net head yaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		// In the SLEEPING pose with a non-null direction, the stack moves against that direction's
		// x and z by the standing value minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		// This goes through the override below, so the entity's sampled visual yaw replaces
		// bodyYaw here as well.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// If an IK pose was already evaluated for this entity, the bones keep their current state
		// and no animation is run.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				// When this flag is set, the swing is tripled. The same flag is the second
				// EntityModelData argument.
				if (entity.m_6162_()) {
					limbSwing *= 3.0F;
				}
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Average of the absolute x and z velocity, e.g. (0.02, 0, -0.04) gives 0.03. Motion
			// also needs a non-zero limb amount.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this
					.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<ArthropleuraAbominationEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// A small lift is added after the rotations, so every frame read below includes it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<String, GeckoRendererBoneFrame>();
		// The interpolated world position. Frame positions are stack offsets added to it.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The walk treats a null selection as no filter.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Frame collection stops at 1024 entries, the same cap the walk checks.
			if (result.size() >= 1024) {
				break;
			}
			ArthropleuraAbominationRenderer.geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// The walk stops at 1024 entries or past depth 128, and skips any bone outside the
		// selected hierarchy.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
			return;
		}
		// The pop in the finally block keeps the shared stack balanced even if a transform throws.
		stack.m_85836_();
		try {
			// The bone transforms run in GeckoLib's render order, so the frames match the drawn
			// pose.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// Each axis is the transformed unit vector minus the transformed origin, so it carries
			// rotation and scale but no translation. For example, scale 3 with no rotation gives
			// an x axis of (3, 0, 0).
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Children are walked after the pivot offset is undone, as in GeckoLib's render walk.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					return;
				}
				ArthropleuraAbominationRenderer.geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	private float ultimateVisualYaw(ArthropleuraAbominationEntity entity, float partialTick, float vanillaYaw) {

		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);

		return yaw;
	}

	@Override
	protected void applyRotations(ArthropleuraAbominationEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		// Every rotation path uses the entity's sampled visual yaw instead of the yaw passed in.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, ArthropleuraAbominationEntity entity, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue,
			float alpha) {
		// The outer values are saved here and restored in finally, so a nested draw, such as one
		// inside geckoGlowPass, gets its own state back.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders enter ground support with null.
		Entity ground = AnimationGroundSupport.enterDraw(isReRender ? null : entity);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, bufferSource, alpha);
				if (mesh != null) {
					// The flag records whether the render type equals the one that factory builds
					// from this texture.
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
				}
			}

			super.actuallyRender(stack, entity, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (gpuCapture != null) {
				// Submission happens after the base render has visited every bone, so the capture
				// holds all sampled poses. bufferSource must be a BufferSource here, or the cast
				// throws.
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
			}
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// With a capture active, only the bone pose is recorded and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// The cache path counts only when the helper returns true. Otherwise cubes go through the
		// base renderer.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(stack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ArthropleuraAbominationEntity entity) {
			// The baked model's bounds are scaled by 3 on each axis. Any other entity gets a
			// zeroed array of three values.
			double scale = 3;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		return new double[3];
	}

	/**
	 * The mask applies only while draw runs, and the previous mask comes back even if draw throws.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes the mask marks as not visible are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		// The helper returns true when it drew the cube itself. Only then is the base renderer
		// skipped.
		if (CubeGeometrySupport.render(cube, stack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCube(stack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
