/*
 * Renders the queen through GeckoLib, sizing it with AntQueenSizeProcedure, and also reports
 * per-bone world frames and model bounds on request without drawing anything. During a draw,
 * actuallyRender sets the per-draw fields gpuCapture and useShaderBoneCache, and geckoGlowPass
 * sets geckoGlowMask. The cube and bone overrides read those fields to choose among GPU mesh
 * sampling, shader bone caching, cube geometry support, glow-mask filtering and GeckoLib's own
 * vertex output. Each of these fields is restored in a finally block, so nested or re-render calls
 * leave the outer state intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.lanvirel.entity.layer.AntArsonistAlateQueenLayer;
import net.lanvirel.entity.model.AntArsonistAlateQueenModel;
import net.lanvirel.procedures.AntQueenSizeProcedure;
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

public class AntArsonistAlateQueenRenderer extends GeoEntityRenderer<AntArsonistAlateQueenEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	private ResourceLocation geckoGlowMask;

	public AntArsonistAlateQueenRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new AntArsonistAlateQueenModel());
		this.f_114477_ = 2f;
		// The layer gets this renderer, so its passes can go through geckoGlowPass and the
		// overrides below.
		this.addRenderLayer(new AntArsonistAlateQueenLayer(this));
	}

	@Override
	public RenderType getRenderType(AntArsonistAlateQueenEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the parent's render type is kept; otherwise a type is built by
		// RenderType.m_110473_ from the entity's texture.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}

		return RenderType.m_110473_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, AntArsonistAlateQueenEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// The size is read on every frame, so a change in the procedure's result shows up on the
		// next render without rebuilding the renderer.
		float entityScale = (float) AntQueenSizeProcedure.execute(entity);
		this.scaleHeight = entityScale;
		this.scaleWidth = entityScale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, so a re-render of the same model in
		// the same frame is not scaled a second time; a scale of exactly 1 is skipped as a no-op.
		if (!isReRender && previewScale != 1f) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}

		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(AntArsonistAlateQueenEntity entity) {
		// GeckoLib uses this as the death rotation angle, so a value of 0 keeps the body from
		// tipping over while it dies.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any entity of another type yields an empty map rather than failing.
		if (!(rawEntity instanceof AntArsonistAlateQueenEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float entityScale = (float) AntQueenSizeProcedure.execute(entity);
		// A NaN or infinite size would make every frame non-finite, so the method gives up early
		// with an empty map.
		if (!Float.isFinite(entityScale)) {
			return Map.of();
		}
		stack.m_85841_(entityScale, entityScale, entityScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living mount, the body yaw follows the mount's interpolated yaw, and the
		// head offset f4 is held within -85..85. f4 * f4 > 2500 means the offset is beyond 50
		// degrees. For example, f4 = 60 adds 12 to bodyYaw, turning the body partly toward the
		// head.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingentity) {
			bodyYaw = Mth.m_14189_(partialTick, livingentity.f_20884_, livingentity.f_20883_);
			float f3 = Mth.m_14177_(headYaw - bodyYaw);
			float f4 = Mth.m_14036_(f3, -85.0F, 85.0F);
			bodyYaw = headYaw - f4;
			if (f4 * f4 > 2500.0F) {
				bodyYaw += f4 * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}

		// A sleeping entity is shifted along the negated m_122429_ and m_122431_ of its direction,
		// times eye. If those are 1 and 0 and m_20236_ gives 1.5, eye is 1.4 and the shift is
		// (-1.4, 0, 0).
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction direction = entity.m_21259_();
			if (direction != null) {
				float eye = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-direction.m_122429_() * eye, 0.0F, -direction.m_122431_() * eye);
			}
		}

		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animation is evaluated here only when no IK pose has been evaluated for this entity, so
		// an existing pose is not overwritten by the animation controllers.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float legSwing = 0.0F;
			float legSwingAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				legSwingAmount = entity.f_267362_.m_267711_(partialTick);
				legSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					legSwing *= 3.0F;
				}

				// legSwingAmount is capped at 1 so the animation state never sees a larger
				// limb-swing amount.
				if (legSwingAmount > 1.0F) {
					legSwingAmount = 1.0F;
				}
			}

			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			var deltaMovement = entity.m_20184_();
			// Horizontal speed is the mean of the absolute x and z motion. For example, 0.1 and
			// 0.05 give 0.075, which must reach getMotionAnimThreshold and come with nonzero leg
			// swing to count as moving.
			float motionThreshold = (float) (Math.abs(deltaMovement.f_82479_) + Math.abs(deltaMovement.f_82481_)) / 2.0f;
			boolean isMoving = motionThreshold >= getMotionAnimThreshold(entity) && legSwingAmount != 0;

			AnimationState<AntArsonistAlateQueenEntity> animationState = new AnimationState<>(entity, legSwing, legSwingAmount, partialTick, isMoving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState);
		}

		// The small upward nudge is applied before any frame is read, so the model frame and every
		// bone frame include it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		// The model frame is stored under MODEL_FRAME only when all its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		// The 1024 cap is shared across all roots and their subtrees, so later top-level bones are
		// skipped once it is reached.
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Walks the bone tree depth-first, recording a frame for each bone in requested, or for every
	 * bone when requested is null. Only bones in selected are entered, or all of them when
	 * selected is null. Walking stops at 1024 entries or below depth 128.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// This call is matched by m_85849_ in the finally block, so every exit, including an
		// exception from a bone transform, leaves the stack as it found it.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f matrix = stack.m_85850_().m_252922_();
				// The frame axes are the images of the unit vectors minus the image of the origin,
				// so they carry rotation and scale. Under a uniform scale of 2, each axis has
				// length 2.
				Vector3f p = matrix.transformPosition(new Vector3f());
				Vector3f fx = matrix.transformPosition(new Vector3f(1, 0, 0));
				Vector3f fy = matrix.transformPosition(new Vector3f(0, 1, 0));
				Vector3f fz = matrix.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(p.x, p.y, p.z),
						new Vec3(fx.x - p.x, fx.y - p.y, fx.z - p.z),
						new Vec3(fy.x - p.x, fy.y - p.y, fy.z - p.z),
						new Vec3(fz.x - p.x, fz.y - p.y, fz.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// The pivot offset is undone before the children are walked, so they inherit this
			// bone's translation, rotation and scale but not its pivot.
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
	public void actuallyRender(PoseStack stack, AntArsonistAlateQueenEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Outer values are saved so that a nested call, such as a re-render from a layer, cannot
		// leave its capture or cache flag behind for the caller.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, outside any glow
		// pass, and when Iris entity buffers are in use.
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) {
					// The second argument records whether the requested type equals the m_110473_
					// type for this texture.
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (this.gpuCapture != null) {
				// While a capture exists, the bones were only sampled during super.actuallyRender,
				// and the mesh is drawn here instead. buffers must then be a
				// MultiBufferSource.BufferSource, or the cast throws.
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
		// A capture takes precedence, and no vertices are written for the bone. Otherwise the
		// shader cache handles the bone when it returns true, and GeckoLib's per-cube output is
		// the fallback.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
		} else if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		} else {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof AntArsonistAlateQueenEntity entity))
			return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double entityScale = AntQueenSizeProcedure.execute(entity);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The model's bounds are scaled by the same factor on all three axes, matching the uniform
		// scale applied to the pose stack.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), entityScale, entityScale, entityScale);
	}

	/**
	 * Runs draw with the given texture as the active glow mask and then restores the previous
	 * mask, so glow passes can nest. While a mask is set, actuallyRender skips GPU capture and the
	 * shader bone cache.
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
		// dropped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
			return;
		}

		// A true result means CubeGeometrySupport already emitted the cube, and GeckoLib's vertex
		// output must not draw it again.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}

		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
