/*
 * Draws the summon entity through GeckoLib at a fixed 50x model scale, and supplies per-bone
 * world-space frames and default bounds through GeckoRendererBoneSource and
 * GeckoRendererBoundsSource. geckoRendererBones builds its own PoseStack with the same scale and
 * rotations as drawing, runs the animation controllers unless an IK pose was already evaluated,
 * then walks the bone tree to record frames. actuallyRender sets per-draw state (gpuCapture,
 * useShaderBoneCache) that renderCubesOfBone reads, and geckoGlowPass sets geckoGlowMask, which
 * actuallyRender and renderCube read. Each piece of state is restored in a finally block, so
 * nested or failing draws leave the outer state intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.lanvirel.entity.layer.TormentorVoidlasherSummonLayer;
import net.lanvirel.entity.model.TormentorVoidlasherSummonModel;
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

public class TormentorVoidlasherSummonRenderer extends GeoEntityRenderer<TormentorVoidlasherSummonEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender once a GPU mesh was selected; while set,
	 * renderCubesOfBone samples bone poses into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only during a first-pass draw that has a render type, no glow mask, and
	 * AnimatedWorldMesh.usesIrisEntityBuffers() returning true.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw; it turns off the GPU mesh path and the
	 * shader bone cache, and filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;
	public TormentorVoidlasherSummonRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorVoidlasherSummonModel());
		this.f_114477_ = 3f;
		this.addRenderLayer(new TormentorVoidlasherSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(TormentorVoidlasherSummonEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, GeckoLib's default render type is kept; otherwise
		// RenderType.m_110458_ is built from this renderer's texture for the entity.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorVoidlasherSummonEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
						  float red, float green, float blue, float alpha) {
		// This 50 must match the 50 in geckoRendererBones and geckoRendererDefaultBounds, or
		// recorded frames and bounds stop lining up with the drawn model.
		float scale = 50f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale goes onto the stack only on the first pass, not again when a layer
		// re-renders the model.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorVoidlasherSummonEntity entityLivingBaseIn) {
		// Returning 0 gives no death tipping rotation.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Entities of any other type get an empty immutable map.
		if (!(rawEntity instanceof TormentorVoidlasherSummonEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Mirrors the 50x scale set in preRender, so sampled frames match the drawn size.
		stack.m_85841_(50, 50, 50);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;

		// When riding a living vehicle, body yaw follows the vehicle and head yaw relative to it
		// is clamped to ±85; past 50 degrees (square above 2500) the body turns a further 20% of
		// the clamp. Example: head 100, vehicle 0 gives clamp 85, body 15 + 17 = 32, netHeadYaw
		// 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingentity) {
			bodyYaw = Mth.m_14189_(partialTick, livingentity.f_20884_, livingentity.f_20883_);
			float clampedYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clampedYaw;
			if (clampedYaw * clampedYaw > 2500.0F)
				bodyYaw += clampedYaw * 0.2F;

			netHeadYaw = headYaw - bodyYaw;
		}

		// A sleeping entity is shifted along the negated X and Z steps of its direction by
		// m_20236_(STANDING) minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction direction = entity.m_21259_();
			if (direction != null) {
				float sleepOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-direction.m_122429_() * sleepOffset, 0.0F, -direction.m_122431_() * sleepOffset);
			}
		}

		// Goes through the overridden applyRotations, so the sampled visual yaw replaces bodyYaw
		// here just as it does during drawing.
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// If an IK pose was already evaluated for this entity, the controllers are not run again
		// and the bones keep their current pose.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
		float limbSwing = 0.0F;
		float limbSwingAmount = 0.0F;
		// Limb swing stays zero while sitting or when m_6084_ is false; otherwise the amount is
		// capped at 1 and the swing is tripled when m_6162_ is true.
		if (!shouldSit && entity.m_6084_()) {
			limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
			limbSwing = entity.f_267362_.m_267590_(partialTick);
			if (entity.m_6162_()) {
				limbSwing *= 3f;
			}

			if (limbSwingAmount > 1) {
				limbSwingAmount = 1;
			}
		}

		float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
		Vec3 deltaMovement = entity.m_20184_();
		// Uses the mean of the absolute X and Z motion, e.g. 0.03 and 0.01 give 0.02, compared
		// with the motion threshold; a zero swing amount always means not moving.
		boolean isMoving = (float)(Math.abs(deltaMovement.f_82479_) + Math.abs(deltaMovement.f_82481_)) / 2.0f >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		AnimationState<TormentorVoidlasherSummonEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		// Head yaw and pitch are passed negated.
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
		// Extra state data is added before handleAnimations, so the controllers can read it in the
		// same evaluation.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
		}

		// Applied after the 50x scale, so this lift is multiplied by it before any bone transform.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
			LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
				// The interpolated entity position; matrix positions are offsets added to it,
				// which places the frames in world coordinates.
				Vec3 origin = new Vec3(
						Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
						Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
						Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
				);
				GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
			// Non-finite frames are dropped rather than stored.
			if (modelFrame.finite())
				result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
			// When selected is non-null, the walk skips each bone outside it together with that
			// bone's whole subtree.
			Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
				for (GeoBone root : sourceModel.topLevelBones()) {
					// The 1024 cap counts every entry, including the model frame.
					if (result.size() >= 1024)
						break;
					geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
				}
			return Map.copyOf(result);
	}

	// Walks the bone tree, capped at 1024 frames and a depth of 128
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Children are only reached from here, so an early return prunes the whole subtree; depth
		// over 128 stops runaway nesting.
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
			// The pop sits in finally, so the caller's stack stays balanced even if a transform
			// throws.
			stack.m_85836_();
			try {
				RenderUtils.translateMatrixToBone(stack, bone);
				RenderUtils.translateToPivotPoint(stack, bone);
				RenderUtils.rotateMatrixAroundBone(stack, bone);
				RenderUtils.scaleMatrixForBone(stack, bone);
					// A null requested set records every visited bone; otherwise only the named
					// ones, though unnamed ancestors are still walked for their transforms.
					if (requested == null || requested.contains(bone.getName())) {
						Matrix4f m = stack.m_85850_().m_252922_();
						// Position and axes come from transforming the origin and the unit
						// vectors; axes are differences, so they carry rotation and scale but not
						// translation, e.g. the 50x scale alone gives axes of length 50.
						Vector3f p = m.transformPosition(new Vector3f());
						Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
						Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
						Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
						GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
								origin.m_82520_(p.x, p.y, p.z),
								new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
								new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
								new Vec3(z.x - p.x, z.y - p.y, z.z - p.z)
						);
							if (frame.finite())
								result.put(bone.getName(), frame);
					}
					// Children are transformed from the matrix after the pivot is undone but with
					// rotation and scale kept.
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

	private float ultimateVisualYaw(TormentorVoidlasherSummonEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(TormentorVoidlasherSummonEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		// Both drawing and bone sampling pass through here, so both use the entity's sampled
		// visual yaw.
		super.applyRotations(entity, stack, age, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, TormentorVoidlasherSummonEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Saving the old values lets a nested actuallyRender, such as a re-render, restore the
		// outer draw's state on exit.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; the returned value is handed back to restoreDraw in finally.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
				// The GPU mesh is tried only on the first pass, with a render type and no glow
				// mask; select may return null, leaving normal drawing.
				if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
					ResourceLocation texture = this.m_5478_(entity);
					AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
					if (mesh != null)
						this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
				super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
				// Submission comes after super so every bone has been sampled first; buffers must
				// be a MultiBufferSource.BufferSource or the cast throws.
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
		// While capturing, the bone is only sampled and no vertices are emitted for it.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// The shader cache path ends the call only when renderBone reports it handled the bone;
		// otherwise GeckoLib draws the cubes.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof TormentorVoidlasherSummonEntity entity) {
			double scale = 50.0;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Any other entity type gets an array of three zeros.
		return new double[3];
	}

	/**
	 * Sets the mask only while draw runs and restores the previous one even if draw throws, so
	 * nested passes return to the outer mask.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// In a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
		// skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// CubeGeometrySupport gets the first try; GeckoLib draws the cube only when it returns
		// false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
