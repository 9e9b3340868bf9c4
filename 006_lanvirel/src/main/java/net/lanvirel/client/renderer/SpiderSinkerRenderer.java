/*
 * Draws the spider sinker entity through GeckoLib at a fixed 3x scale and gives other renderer
 * code its default bounds and per-bone world frames. geckoRendererBones rebuilds the pose the
 * renderer would use (scale, yaw, rotations and, when needed, animation evaluation), then walks
 * the bone tree depth-first and records a position and three axis vectors for each bone.
 * actuallyRender sets per-draw state (GPU mesh capture, shader bone cache flag, ground support)
 * and restores it in a finally block, so renderCubesOfBone and renderCube only see the current
 * draw's settings. geckoGlowPass sets a glow mask for the length of one draw callback. While it is
 * set, both mesh paths are off and cubes are filtered by GlowMaskSupport.visible.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderSinkerEntity;
import net.lanvirel.entity.layer.SpiderSinkerLayer;
import net.lanvirel.entity.model.SpiderSinkerModel;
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

public class SpiderSinkerRenderer extends GeoEntityRenderer<SpiderSinkerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender, for a first-pass draw where AnimatedWorldMesh.select
	 * returned a mesh. While it is set, renderCubesOfBone samples bones into it instead of
	 * emitting vertices.
	 */
	private net.lanvirel.client.renderer.AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Holds the current draw's choice only. actuallyRender saves it and restores it, so a nested
	 * draw cannot leave its value behind.
	 */
	private boolean useShaderBoneCache;

	public SpiderSinkerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderSinkerModel());
		this.f_114477_ = 0.0F;
		this.addRenderLayer(new SpiderSinkerLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderSinkerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderSinkerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// Both scales are reassigned on every pre-render, so the drawn size always matches the 3.0
		// used in geckoRendererDefaultBounds and geckoRendererBones.
		this.scaleHeight = this.scaleWidth = 3.0F;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass. A value of exactly 1.0 skips the
		// scale call.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderSinkerEntity entityLivingBaseIn) {
		return 0F;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// An entity of any other type gets a zero-filled array of three elements.
		if (!(raw instanceof SpiderSinkerEntity entity))
			return new double[3];
		double scale = 3.0;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return net.lanvirel.client.renderer.ModelBoundsSupport.scaled(net.lanvirel.client.renderer.ModelBoundsSupport.model(model), scale, scale, scale);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderSinkerEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 3.0F;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		// Sitting needs a vehicle, and that vehicle's shouldRiderSit must return true.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// clamped to ±85. If the clamped offset is above 50 (50² = 2500), the body turns a further
		// fifth of it toward the head. For example, a clamped 80 gives 6400 > 2500, so bodyYaw
		// becomes headYaw - 80 + 16 and netHeadYaw is 64.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity with a bed direction is shifted opposite that direction by its
		// standing-pose value minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		// The overridden applyRotations swaps in the entity's ultimate visual yaw, so these frames
		// follow the drawn rotation.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are evaluated here only if no IK pose has been evaluated yet. Otherwise the
		// bones keep the transforms already set on them.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				// Limb amount is capped at 1. It stays 0 when sitting or when m_6084_ is false,
				// which also forces moving to false.
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving is judged from the mean of absolute x and z velocity. For example, velocity
			// (0.1, 0, -0.05) gives 0.075, which must reach the motion threshold.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<SpiderSinkerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// A 0.01 upward shift is applied after the rotations and before any frame is read.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frame positions are computed relative to the model and then added to this origin, taken
		// between the previous and current coordinates at partialTick.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = net.lanvirel.client.renderer.GeckoRendererSources.modelFrame(stack, origin);
		// The model frame is stored under MODEL_FRAME, and only when all its values are finite.
		if (modelFrame.finite())
			result.put(net.lanvirel.client.renderer.GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = net.lanvirel.client.renderer.GeckoRendererSources.requestedBones(rawEntity);
		// The selected hierarchy limits which bones are visited. The requested set decides which
		// visited bones are recorded.
		Set<GeoBone> selected = net.lanvirel.client.renderer.GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, b -> b.getName(), b -> b.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Results are capped at 1024 entries in total, across all root bones.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The result is an unmodifiable copy. Map.copyOf does not keep the LinkedHashMap's
		// insertion order.
		return Map.copyOf(result);
	}

	/**
	 * Recursion also stops beyond depth 128, which bounds the walk on very deep bone trees.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128)
			return;
		// A null selected set means every bone is walked.
		if (selected != null && !selected.contains(bone))
			return;
		// Each push is matched by the pop in finally, so the shared stack is balanced for the
		// caller and for sibling bones even if a step throws.
		stack.m_85836_();
		try {
			// The transforms run in GeckoLib's render order, so the recorded frame matches where
			// the bone's cubes are drawn.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// Each axis is the transformed unit point minus the transformed origin, so it
				// carries rotation and scale. For example, with only the 3x scale in effect, the x
				// axis comes out as (3, 0, 0).
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot before the children run lets each child start from its parent's
			// moved, rotated and scaled space.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	private float ultimateVisualYaw(SpiderSinkerEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderSinkerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		// Rendering and geckoRendererBones both go through this override, so both use the same
		// visual yaw.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderSinkerEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		net.lanvirel.client.renderer.AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		// The shader bone cache is used only on a first pass, with a render type, outside a glow
		// pass, and when Iris entity buffers are in use.
		this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null && net.lanvirel.client.renderer.AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null. restoreDraw receives whatever enterDraw returned.
		Entity ground = net.lanvirel.client.renderer.AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			if (!isReRender && net.lanvirel.client.renderer.AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(animatable);
				var mesh = net.lanvirel.client.renderer.AnimatedWorldMesh.select(model, animatable, renderType, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new net.lanvirel.client.renderer.AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, animatable, model, renderType, buffers, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submission happens after super.actuallyRender, because the capture only gains its
			// bone samples while that call walks the bones. It casts buffers to
			// MultiBufferSource.BufferSource.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) buffers, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			net.lanvirel.client.renderer.AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// If CubeGeometrySupport.renderBone returns false, the default per-cube rendering runs
		// instead.
		if (this.useShaderBoneCache && net.lanvirel.client.renderer.CubeGeometrySupport.renderBone(bone, stack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	private ResourceLocation geckoGlowMask;

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored afterward, so a nested pass hands back the outer mask even
		// if draw throws.
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport does not mark visible for the mask are
		// skipped.
		if (this.geckoGlowMask != null && !net.lanvirel.client.renderer.GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// GeckoLib's own cube drawing runs only when CubeGeometrySupport.render returns false.
		if (net.lanvirel.client.renderer.CubeGeometrySupport.render(cube, stack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
