/*
 * Renders SlowLookTestEntity through GeckoLib at a fixed visual scale of 3, and also gives other
 * code world-space bone frames and default model bounds. actuallyRender sets per-draw state
 * (gpuCapture, useShaderBoneCache and a ground entity), which renderCubesOfBone reads during the
 * super call; a finally block restores the earlier values, so nested draws keep their own state.
 * geckoGlowPass sets a glow-mask texture around a draw callback. While the mask is set, the GPU
 * capture and the shader bone cache are off, and renderCube draws only the cubes GlowMaskSupport
 * reports visible. geckoRendererBones rebuilds the pose outside the render path and then walks the
 * bone tree into a name-to-frame map.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SlowLookTestEntity;
import net.lanvirel.entity.model.SlowLookTestModel;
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

public class SlowLookTestRenderer extends GeoEntityRenderer<SlowLookTestEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; renderCubesOfBone then samples
	 * each bone into it instead of emitting cube vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Non-null only for the duration of a geckoGlowPass callback.
	 */
	private ResourceLocation geckoGlowMask;

	public SlowLookTestRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SlowLookTestModel());
		this.f_114477_ = 0.5F;
	}

	@Override
	public RenderType getRenderType(SlowLookTestEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_() is true, GeckoLib's default render type is kept; otherwise a type is
		// built by m_110458_ from the entity's texture.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110458_(this.m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, SlowLookTestEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Set to 3 on every frame, matching the 3.0 used for bone frames and default bounds.
		this.scaleHeight = this.scaleWidth = 3f;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is skipped on re-render passes and when it equals 1.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SlowLookTestEntity entityLivingBaseIn) {
		// A maximum of 0 means no rotation is added while the entity dies.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type gets an empty map, not an exception.
		if (!(rawEntity instanceof SlowLookTestEntity entity)) {
			return Map.of();
		} else {
			BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			PoseStack stack = new PoseStack();
			float visualScale = 3.0F;
			if (!Float.isFinite(visualScale)) {
				return Map.of();
			}
			stack.m_85841_(visualScale, visualScale, visualScale);
			boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
			float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
			float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
			float netHeadYaw = headYaw - bodyYaw;
			// When riding a living vehicle, body yaw follows the vehicle. Example: headYaw 100 and
			// vehicle yaw 20 give clamped 80 and bodyYaw 20. Because 80*80 = 6400 > 2500, bodyYaw
			// becomes 36 and netHeadYaw 64.
			if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
				bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
				float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
				bodyYaw = headYaw - clamped;
				// 2500 is 50 squared, so the extra turn applies only when the head is more than 50
				// degrees off the body.
				if (clamped * clamped > 2500.0F) {
					bodyYaw = bodyYaw + clamped * 0.2F;
				}
				netHeadYaw = headYaw - bodyYaw;
			}
			if (entity.m_20089_() == Pose.SLEEPING) {
				Direction bed = entity.m_21259_();
				if (bed != null) {
					// While sleeping with a known bed direction, the model is shifted against that
					// direction by the standing value minus 0.1.
					float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
					stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
				}
			}
			this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
			// Animations are replayed only when no IK pose has already been evaluated; otherwise
			// the bones keep the pose they already hold.
			if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
				float limbSwing = 0.0F;
				float limbAmount = 0.0F;
				// Sitting or failing m_6084_() leaves both limb values at 0, which also forces
				// moving to false below.
				if (!shouldSit && entity.m_6084_()) {
					limbAmount = entity.f_267362_.m_267711_(partialTick);
					limbSwing = entity.f_267362_.m_267590_(partialTick);
					if (entity.m_6162_()) {
						limbSwing *= 3.0F;
					}
					if (limbAmount > 1.0F) {
						limbAmount = 1.0F;
					}
				}
				float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
				Vec3 velocity = entity.m_20184_();
				// Example: velocity x 0.02 and z 0.04 average to 0.03, which must reach the motion
				// threshold, and limbAmount must also be non-zero.
				boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F) >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
				AnimationState<SlowLookTestEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
				state.setData(DataTickets.TICK, entity.getTick(entity));
				state.setData(DataTickets.ENTITY, entity);
				// Yaw and pitch are negated before they reach the model data.
				state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
				this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
				this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
			}
			// The 0.01 lift is applied after animation, so every recorded frame includes it.
			stack.m_252880_(0.0F, 0.01F, 0.0F);
			LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
			// The interpolated entity position is added to every bone position, turning
			// model-space offsets into world coordinates.
			Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
					Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
			if (modelFrame.finite()) {
				result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			}
			Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
			Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
			for (GeoBone root : sourceModel.topLevelBones()) {
				// 1024 caps the whole map, the model frame included; the walk checks the same cap.
				if (result.size() >= 1024) {
					break;
				}
				geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
			}
			// Map.copyOf gives an unmodifiable map and does not keep the LinkedHashMap's insertion
			// order.
			return Map.copyOf(result);
		}
	}

	// Walks the bone tree, recording world-space frames for requested bones (bounded in count and depth).
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// A bone outside selected is skipped along with its whole subtree; depth past 128 stops
		// the recursion.
		if (result.size() < 1024 && depth <= 128 && (selected == null || selected.contains(bone))) {
			// The push is paired with the pop in finally, so the shared stack stays balanced even
			// if a transform throws.
			stack.m_85836_();
			try {
				RenderUtils.translateMatrixToBone(stack, bone);
				RenderUtils.translateToPivotPoint(stack, bone);
				RenderUtils.rotateMatrixAroundBone(stack, bone);
				RenderUtils.scaleMatrixForBone(stack, bone);
				if (requested == null || requested.contains(bone.getName())) {
					// The matrix now maps bone-local coordinates to model space, so transforming
					// the origin and the three unit axes gives the bone's pivot position and its
					// axes.
					Matrix4f m = stack.m_85850_().m_252922_();
					Vector3f p = m.transformPosition(new Vector3f());
					Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
					Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
					Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
					// Axes are differences from p, so they carry rotation and scale but no
					// translation; a bone scaled by 2 yields axis vectors of length 2 times the
					// stack scale.
					GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_((double) p.x, (double) p.y, (double) p.z), new Vec3((double) (x.x - p.x), (double) (x.y - p.y), (double) (x.z - p.z)),
							new Vec3((double) (y.x - p.x), (double) (y.y - p.y), (double) (y.z - p.z)), new Vec3((double) (z.x - p.x), (double) (z.y - p.y), (double) (z.z - p.z)));
					// Frames with non-finite parts are left out instead of stored.
					if (frame.finite()) {
						result.put(bone.getName(), frame);
					}
				}
				// Children inherit the bone's rotation and scale but are positioned from the
				// unpivoted origin.
				RenderUtils.translateAwayFromPivotPoint(stack, bone);
				for (GeoBone child : bone.getChildBones()) {
					if (result.size() >= 1024) {
						break;
					}
					geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
				}
			} finally {
				stack.m_85849_();
			}
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SlowLookTestEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		// The shader bone cache is used only on the first pass, with a render type, outside glow
		// passes, and when Iris entity buffers are in use.
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes enter with null, so only the main pass registers the entity.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// The GPU mesh path is also limited to the first pass with a render type and no glow
			// mask.
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) {
					// The flag records whether the requested type equals m_110473_ for the same
					// texture.
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (this.gpuCapture != null) {
				// Submission happens after the super call, so every bone has been sampled into the
				// capture.
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
			}
		} finally {
			// The saved values are restored even on failure, so an outer draw resumes with its own
			// capture and cache flag.
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Capture wins over the bone cache; GeckoLib's own drawing runs only when neither path
		// handles the bone.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
		} else if (!this.useShaderBoneCache || !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SlowLookTestEntity entity) {
			double scale = 3.0;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// The model's bounds are scaled by 3 on each axis, matching the render scale.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		} else {
			// Other entities get three zeros.
			return new double[3];
		}
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = this.geckoGlowMask;
		try {
			// Restoring the previous mask in finally lets glow passes nest and clears the mask
			// even if draw throws.
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// With no mask every cube is drawn; CubeGeometrySupport goes first, and GeckoLib renders
		// the cube only when it returns false.
		if (this.geckoGlowMask == null || GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
			if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
				super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
			}
		}
	}
}
