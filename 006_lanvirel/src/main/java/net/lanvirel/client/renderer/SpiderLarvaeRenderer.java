/*
 * Renders the spider larvae entity through GeckoLib at a fixed 1.4 scale and also serves per-bone
 * world-space frames and default bounds to the rest of the mod through its two interfaces. Three
 * instance fields, gpuCapture, useShaderBoneCache and geckoGlowMask, hold per-draw state: each is
 * set around a draw and restored in a finally block, so nested draws see the values their caller
 * had. During actuallyRender, GeckoLib calls renderCubesOfBone for each bone. That call either
 * samples the bone into the active capture, uses the shader bone cache, or falls through to
 * renderCube, which skips cubes hidden by the current glow mask.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderLarvaeEntity;
import net.lanvirel.entity.layer.SpiderLarvaeLayer;
import net.lanvirel.entity.model.SpiderLarvaeModel;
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

public class SpiderLarvaeRenderer extends GeoEntityRenderer<SpiderLarvaeEntity> implements GeckoRendererBoneSource,
		GeckoRendererBoundsSource {

	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	private ResourceLocation geckoGlowMask;

	public SpiderLarvaeRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderLarvaeModel());
		this.f_114477_ = 0.1f;
		this.addRenderLayer(new SpiderLarvaeLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderLarvaeEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When animatable.m_20145_() is true the superclass chooses the render type; otherwise one
		// is built from the entity's texture with RenderType.m_110458_.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderLarvaeEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 1.4f;
		// GeckoLib's own scaling step reads these two fields, so the model is drawn at 1.4 times
		// its baked size.
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is pushed only on the first pass and never on re-render passes, and a
		// value of exactly 1.0 adds nothing. For example, 0.5 halves the stack once.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderLarvaeEntity entity)) return Map.of();
		// The bone frames are rebuilt on a fresh pose stack, not on the one used for drawing, so
		// this method can be called outside a render pass.
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 1.4f;
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding a living vehicle re-bases body yaw on the vehicle and caps the head turn at 85
		// degrees. With a clamped value of 70, bodyYaw becomes headYaw - 70; since 70² = 4900 >
		// 2500, it then rises by 14, leaving netHeadYaw at 56.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f) bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// The stack is shifted by entity.m_20236_(Pose.STANDING) minus 0.1 against the bed
				// direction's m_122429_ and m_122431_ steps.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		// This applies the same rotations as a normal draw, with f_19797_ + partialTick passed as
		// the age, so the frames line up with the rendered model.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are only evaluated here when no IK pose has already been computed for this entity
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbAmount = 0;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				// When m_6162_() is true, the swing is tripled, so 2.0 becomes 6.0; the amount is
				// then capped at 1.
				if (entity.m_6162_())
					limbSwing *= 3f;
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of the absolute f_82479_ and f_82481_ velocity parts reaches
			// the threshold and limbAmount is nonzero. For example, 0.02 and -0.04 average to
			// 0.03.
			boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2) >= getMotionAnimThreshold(entity) && limbAmount != 0;
			AnimationState<SpiderLarvaeEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			// Extra data is attached before handleAnimations runs, so the bone transforms read
			// during the walk reflect this state.
			this.getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// This 0.01 lift comes before the model frame is taken, so it shows in every frame
		// returned.
		stack.m_252880_(0F, 0.01F, 0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frame positions are expressed from this partial-tick-blended point plus the pose-stack
		// offsets.
		Vec3 origin = new Vec3(
			Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
			Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
			Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Non-finite frames are dropped rather than stored.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The map is capped at 1024 entries, and the walk checks the same cap at every level.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	// Walks the bone tree, recording a world-space frame for each requested bone
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Depth past 128 stops the recursion, and a non-null selected set prunes any branch not in
		// it.
		if (result.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone)) return;
		// The push is paired with the pop in finally, so the caller's stack stays balanced even if
		// a bone transform throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every bone that is visited.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Each axis is the transformed unit point minus the transformed origin, so its
				// length carries the bone's scale and rotation.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
					new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
					new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
					new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Undoing the pivot before recursing gives children the parent transform without its
			// pivot offset, matching GeckoLib's draw order.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderLarvaeEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
			VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Saving the prior values lets a nested actuallyRender call, such as a layer re-render,
		// hand the fields back unchanged in finally.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type and no glow mask,
		// and only when usesIrisEntityBuffers() reports true.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null, and the returned entity is handed back to restoreDraw
		// afterwards.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// The capture is submitted only after the superclass pass has sampled every bone; this
			// cast requires buffers to be a BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			// While a capture is active, bones are only sampled and no vertices are written to the
			// buffer.
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderLarvaeEntity entity) {
			double scale = 1.4;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// The model's bounds are scaled by the same 1.4 factor used when drawing.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Any other entity type gets three zeros.
		return new double[3];
	}

	// Runs the draw with the glow mask active so only cubes visible in that mask are rendered
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored even if draw throws, so glow passes can nest.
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
		// The glow filter runs before any geometry path, so a hidden cube emits nothing.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// CubeGeometrySupport.render returning true means the cube is already drawn; otherwise
		// GeckoLib's default path draws it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
