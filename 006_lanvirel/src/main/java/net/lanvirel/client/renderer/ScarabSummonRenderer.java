/*
 * Draws a GeckoLib-animated scarab summon at a fixed 0.4 scale, and also reports world-space bone
 * frames and default bounds to other code. geckoRendererBones rebuilds the entity's pose on a
 * fresh PoseStack, runs the animation unless an IK pose was already evaluated, and walks the bone
 * tree to collect frames. actuallyRender sets per-draw state (gpuCapture, useShaderBoneCache) that
 * renderCubesOfBone reads, and restores the earlier values in a finally block. geckoGlowPass sets
 * geckoGlowMask around a draw callback; while it is set, renderCube drops cubes the mask hides,
 * and both the GPU capture and the shader bone cache are turned off.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ScarabSummonEntity;
import net.lanvirel.entity.model.ScarabSummonModel;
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

public class ScarabSummonRenderer extends GeoEntityRenderer<ScarabSummonEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender when a mesh is selected; while non-null, bones are sampled
	 * into it instead of emitting vertices, and it is submitted after the GeckoLib draw finishes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first-pass draw that has a render type and no glow mask while Iris entity
	 * buffers are in use.
	 */
	private boolean useShaderBoneCache;
	private ResourceLocation geckoGlowMask;

	public ScarabSummonRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScarabSummonModel());
		this.f_114477_ = 0;
	}

	@Override
	public RenderType getRenderType(ScarabSummonEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When animatable.m_20145_() is true, GeckoLib's default type is used; otherwise the type
		// is built from this renderer's texture for the entity.
		return animatable.m_20145_() ? super.getRenderType(animatable, texture, bufferSource, partialTick) : RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScarabSummonEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 0.4F;
		// Written every frame before super.preRender, so GeckoLib applies the 0.4 model scale on
		// each pass.
		this.scaleWidth = scale;
		this.scaleHeight = scale;
		float previewScale = entity.geckoPreviewScale();
		// Applied on the main pass only and skipped at 1.0; a preview scale of 2.0 doubles the
		// pose on top of the 0.4 model scale.
		if (!isReRender && previewScale!=1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity raw, float partialTick) {
		// Any other entity type yields an empty map.
		if (!(raw instanceof ScarabSummonEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 0.4F;
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding a living vehicle: body yaw follows the vehicle, and the head is limited to 85
		// degrees either side of it.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			// 2500 is 50 squared, so this fires when the clamped offset exceeds 50. Example: head
			// 100, vehicle 0, clamped 85 gives body 15; 7225 > 2500 adds 17, so body is 32 and net
			// head yaw is 68.
			if (clamped * clamped > 2500.0F) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// The pose is shifted by this offset against the bed direction's two horizontal
				// components.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// With an evaluated IK pose, the animation is not re-run, so the bones keep that pose.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3.0F;
				}
				// limbAmount is capped at 1 after any tripling of limbSwing.
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Averages |vx| and |vz|; for example, vx 0.03 and vz -0.01 give 0.02, which is
			// compared with the threshold, and moving also needs a nonzero limbAmount.
			boolean moving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<ScarabSummonEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// Added after rotations, so every reported frame includes this 0.01 lift.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The interpolated world position; bone positions from the stack are added to it.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(raw);
		// A null requested set records every visited bone; a null selected set lets the walk visit
		// every bone.
		Set<?> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries.
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Stops at the cap, below depth 128, or at bones outside the selected hierarchy.
		if (result.size() >= 1024 || depth > 128 || selected!=null && !selected.contains(bone)) {
			return;
		}
		// The push is popped in finally, so the shared stack stays balanced even if a transform
		// throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested==null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Each axis is the image of a unit vector minus the origin, so it carries rotation
				// and scale; a bone scaled 0.4 gets axes of length 0.4.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Children start from the bone's un-pivoted space, matching GeckoLib's own bone
			// traversal.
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
	public void actuallyRender(PoseStack stack, ScarabSummonEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
			int overlay, float red, float green, float blue, float alpha) {
		// Saved so that a nested draw cannot leave state behind for an outer one.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type!=null && geckoGlowMask==null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes enter with null, not the entity.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type!=null && geckoGlowMask==null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh!=null) {
					// The flag records whether the draw type equals the texture-only type built
					// from this texture.
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (gpuCapture!=null) {
				// Submitted after the full draw, once every bone has been sampled.
				gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers, light, overlay, red, green, blue, alpha);
			}
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (gpuCapture!=null) {
			gpuCapture.sample(bone, stack);
		} else if (!useShaderBoneCache || !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ScarabSummonEntity entity) {
			double scale = 0.4;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// Model bounds scaled by the same 0.4 used for drawing.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Other entities get a zero-size bounds array.
		return new double[3];
	}

	/**
	 * Sets the mask only while draw runs and restores the previous value even if draw throws, so
	 * nested passes unwind correctly.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// In a glow pass, cubes the mask marks as hidden are skipped entirely.
		if (geckoGlowMask!=null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		// GeckoLib draws the cube only when CubeGeometrySupport.render returns false.
		if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
			super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
		}
	}
}
