/*
 * Draws this entity through a GeckoLib model at a fixed 0.1 scale and also gives other code
 * per-bone world frames and default bounds. actuallyRender sets per-draw state (GPU mesh capture,
 * shader bone cache, draw ground entity) that renderCubesOfBone reads, and restores the earlier
 * values afterwards so nested or re-render passes see their own state. geckoGlowPass sets a glow
 * mask texture around a draw callback; while it is set, capture and the shader cache are off and
 * renderCube filters cubes by the mask. geckoRendererBones rebuilds the model pose on a fresh
 * PoseStack, runs animation if needed, then walks the bone tree recording frames.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.entity.model.TORMENTORModel;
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

public class TORMENTORRenderer extends GeoEntityRenderer<TORMENTOREntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	private ResourceLocation geckoGlowMask;
	public TORMENTORRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TORMENTORModel());
		this.f_114477_ = 20;
	}

	@Override
	public RenderType getRenderType(TORMENTOREntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the parent's render type is kept; otherwise a type is built by
		// RenderType.m_110458_ from the texture given by m_5478_.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TORMENTOREntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Both scale fields are reset to 0.1 on every call, so nothing else can leave a different
		// scale behind.
		float scale = 0.1f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on a non-re-render pass, so one frame applies it once.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TORMENTOREntity entityLivingBaseIn) {
		// A zero maximum keeps the model from tipping sideways as it dies.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (rawEntity instanceof TORMENTOREntity entity) {
			BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			PoseStack stack = new PoseStack();
			float visualScale = 0.1f;
			if (!Float.isFinite(visualScale))
				return Map.of();
			stack.m_85841_(visualScale, visualScale, visualScale);
			boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
			// Both yaws are lerped between previous and current values by partialTick; the net
			// head yaw is their difference.
			float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
			float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
			float netHeadYaw = headYaw - bodyYaw;
			// On a living vehicle the body follows the vehicle and the head offset is clamped to
			// ±85 degrees, gaining a 20% nudge past 50 degrees (50² = 2500). Example: head 100,
			// vehicle body 0 gives clamped 85 and body 15, then 7225 > 2500 adds 17, so body is 32
			// and net head yaw is 68.
			if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
				bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
				float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0f, 85.0f);
				bodyYaw = headYaw - clamped;
				if (clamped * clamped > 2500.0f)
					bodyYaw += clamped * 0.2f;
				netHeadYaw = headYaw - bodyYaw;
			}
			if (entity.m_20089_() == Pose.SLEEPING) {
				Direction bed = entity.m_21259_();
				if (bed != null) {
					// The stack is shifted against the bed direction's x and z by the m_20236_
					// value for the standing pose minus 0.1.
					float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
					stack.m_252880_(-bed.m_122429_() * offset, 0.0f, -bed.m_122431_() * offset);
				}
			}
			// The age in ticks passed here is f_19797_ plus partialTick.
			this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
			// Animation runs only when no IK pose was already evaluated for this entity; otherwise
			// the bones keep the pose they already hold.
			if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
				float limbSwing = 0.0f;
				float limbAmount = 0.0f;
				// Limb values stay zero while sitting or when m_6084_ is false; limbSwing is
				// tripled when m_6162_ is true, and limbAmount is capped at 1.
				if (!shouldSit && entity.m_6084_()) {
					limbAmount = entity.f_267362_.m_267711_(partialTick);
					limbSwing = entity.f_267362_.m_267590_(partialTick);
					if (entity.m_6162_())
						limbSwing *= 3.0f;
					limbAmount = Math.min(1.0f, limbAmount);
				}
				float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
				Vec3 velocity = entity.m_20184_();
				// The average of the absolute x and z speeds is compared to the threshold, e.g. x
				// 0.02 and z 0.04 give 0.03; nonzero limbAmount is also needed.
				boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0f >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0f;
				AnimationState<TORMENTOREntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
				state.setData(DataTickets.TICK, entity.getTick(entity));
				state.setData(DataTickets.ENTITY, entity);
				// Head yaw and pitch are passed negated.
				state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
				this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
				this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
			}
			// A 0.01 lift is applied after animation and before any frame is recorded.
			stack.m_252880_(0.0f, 0.01f, 0.0f);
			LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
			// Bone positions are offsets from this interpolated entity position.
			Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
			if (modelFrame.finite())
				result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
			// selected holds the bones needed to reach the requested ones, so the walk can prune
			// other branches.
			Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
			for (GeoBone root : sourceModel.topLevelBones()) {
				// The map is capped at 1024 entries, checked before each root here and before each
				// bone in the walk.
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
			}
			// Callers receive an unmodifiable copy.
			return Map.copyOf(result);
		}
		return Map.of();
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Depth beyond 128, a full map or a bone outside selected stops the branch; null requested
		// records every bone and null selected prunes nothing.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// The push is matched by the pop in finally, so the caller's stack stays balanced even if
		// a transform throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// The frame is taken after the pivot transforms but before translating away from the
			// pivot, so its position is the bone's pivot.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				// Each axis is a transformed unit vector minus the transformed origin, so it
				// carries rotation and scale; with only the 0.1 model scale, each axis has length
				// 0.1.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Frames with non-finite values are dropped.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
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

	@Override
	public void actuallyRender(PoseStack stack, TORMENTOREntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
			int light, int overlay, float red, float green, float blue, float alpha) {
		// The previous capture and cache flag are saved so the finally block can restore them for
		// an outer draw.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		// The shader cache is used only on a first pass with a render type, no glow mask, and
		// usesIrisEntityBuffers returning true.
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes enter with null; restoreDraw puts back whatever enterDraw returned.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// While a capture exists, bones are only sampled during the super call, and the mesh
			// is submitted once afterwards; buffers must be a MultiBufferSource.BufferSource or
			// the cast throws.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (this.gpuCapture != null) {
			// With a capture active, the bone's transform is recorded and no cube vertices are
			// written.
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// The default cube path runs only when the cache is off or renderBone returns false.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof TORMENTOREntity entity) {
			double scale = 0.1;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// The model's bounds are scaled by 0.1 on each axis; other entity types get three
			// zeros.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		return new double[3];
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The earlier mask is restored in finally, so nested glow passes unwind correctly and a
		// failing draw leaves no mask set.
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		}

		finally { this.geckoGlowMask = before; }
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
		// skipped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// The default cube renderer runs only when CubeGeometrySupport.render returns false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
