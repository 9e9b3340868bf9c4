/*
 * Renders the tormentor shield entity through GeckoLib and also exposes its animated bones and
 * model bounds to other systems without drawing anything. geckoRendererBones rebuilds the entity's
 * pose in a fresh PoseStack, runs the animation step itself unless an IK pose was already
 * evaluated, and walks the bone tree into world-space frames. actuallyRender can route the first
 * pass into a GPU mesh capture, and renderCubesOfBone and renderCube read the per-draw fields it
 * sets. geckoGlowPass temporarily sets a texture mask that filters cubes and turns off both the
 * capture and the shader bone cache.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorShieldEntity;
import net.lanvirel.entity.model.TormentorShieldModel;
import net.lanvirel.procedures.TormentorShieldEntityVisualScaleProcedure;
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

public class TormentorShieldRenderer extends GeoEntityRenderer<TormentorShieldEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside a non-re-render actuallyRender call that found a mesh; while set, bones
	 * are sampled into it instead of drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set per draw in actuallyRender and read by renderCubesOfBone to try
	 * CubeGeometrySupport.renderBone before the default cube path.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs draw; it filters cubes in renderCube and blocks both
	 * GPU capture and the shader bone cache.
	 */
	private ResourceLocation geckoGlowMask;

	public TormentorShieldRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorShieldModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(TormentorShieldEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When this check is true the GeckoLib default render type is used; otherwise one is built
		// from this renderer's texture for the entity.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}

		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorShieldEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// The same procedure value feeds scaleHeight and scaleWidth, so the model scales
		// uniformly.
		float visualScale = (float) TormentorShieldEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = visualScale;
		this.scaleWidth = visualScale;

		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass so re-render passes, which share the pose stack, do not
		// compound it; a scale of exactly 1 skips the call.
		if (!isReRender && previewScale != 1.0f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);

		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Returning 0 keeps the model from tipping over during the death animation.
	 */
	@Override
	protected float getDeathMaxRotation(TormentorShieldEntity entityLivingBaseIn) {
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (rawEntity instanceof TormentorShieldEntity entity) {
			BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			PoseStack poseStack = new PoseStack();
			entity.m_9236_();
			entity.m_20185_();
			entity.m_20186_();
			entity.m_20189_();
			float visualScale = (float) TormentorShieldEntityVisualScaleProcedure.execute(entity);
			// A NaN or infinite scale returns no frames rather than frames built on a non-finite
			// pose.
			if (!Float.isFinite(visualScale))
				return Map.of();
			poseStack.m_85841_(visualScale, visualScale, visualScale);
			boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
			float bodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
			float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
			float netHeadYaw = headYaw - bodyRot;
			// When riding a living entity, body yaw follows the mount and head yaw is clamped to
			// ±85 degrees from it, and past 50 degrees (2500 is 50 squared) the body turns by a
			// further fifth. Example: head 100, mount 20 gives clamped 80, body 20 + 16 = 36, net
			// head yaw 64.
			if (shouldSit && entity.m_20202_() instanceof LivingEntity) {
				LivingEntity ridingEntity = (LivingEntity) entity.m_20202_();
				bodyRot = Mth.m_14189_(partialTick, ridingEntity.f_20884_, ridingEntity.f_20883_);
				float clampedHeadYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyRot), -85, 85);
				bodyRot = headYaw - clampedHeadYaw;
				if (clampedHeadYaw * clampedHeadYaw > 2500f)
					bodyRot += clampedHeadYaw * 0.2f;
				netHeadYaw = headYaw - bodyRot;
			}
			// A sleeping entity is shifted against its bed direction by standing eye height less
			// 0.1.
			if (entity.m_20089_() == Pose.SLEEPING) {
				Direction direction = entity.m_21259_();
				if (direction != null) {
					float eyeHeight = entity.m_20236_(Pose.STANDING) - 0.1f;
					poseStack.m_252880_(-direction.m_122429_() * eyeHeight, 0, -direction.m_122431_() * eyeHeight);
				}
			}
			applyRotations(entity, poseStack, entity.f_19797_ + partialTick, bodyRot, partialTick);
			// Animations are advanced here only when no IK pose was already evaluated, so this
			// call does not overwrite one.
			if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
				float limbSwing = 0.0F;
				float limbSwingAmount = 0.0F;
				// Limb swing stays 0 while sitting or when this check fails; the amount is capped
				// at 1 and the phase tripled when entity.m_6162_() is true.
				if (!shouldSit && entity.m_6084_()) {
					limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
					limbSwing = entity.f_267362_.m_267590_(partialTick);
					if (entity.m_6162_())
						limbSwing *= 3f;
					if (limbSwingAmount > 1F)
						limbSwingAmount = 1F;
				}
				float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
				Vec3 velocity = entity.m_20184_();
				// Moving means the mean absolute horizontal speed reaches the threshold and swing
				// is nonzero; velocity x 0.03, z -0.01 gives 0.02.
				boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
				AnimationState<TormentorShieldEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);

				state.setData(DataTickets.TICK, entity.getTick(entity));
				state.setData(DataTickets.ENTITY, entity);
				state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));

				this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
				this.getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
			}
			// This lift is applied after rotations, so it shifts the model frame and every bone
			// frame alike.
			poseStack.m_252880_(0, 0.01f, 0);
			LinkedHashMap<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
			// The entity's position interpolated by partialTick; bone origins are offset from it
			// to give world coordinates.
			Vec3 entityWorld = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, entityWorld);
			if (modelFrame.finite()) {
				frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			}
			Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
			// Only bones in this set, together with their subtrees, are walked; requestedBones
			// then picks which of them become frames.
			Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones, GeoBone::getName, GeoBone::getChildBones);
			for (GeoBone root : sourceModel.topLevelBones()) {
				// Caps output at 1024 frames across all roots; geckoRendererWalk checks the same
				// cap.
				if (frames.size() >= 1024)
					break;
				geckoRendererWalk(poseStack, root, entityWorld, frames, 0, requestedBones, selectedBones);
			}
			// The result is an unmodifiable copy, losing the insertion order of the LinkedHashMap.
			return Map.copyOf(frames);
		}
		return Map.of();
	}

	/**
	 * Depth-first walk that stops beyond depth 128 or at 1024 frames and skips any bone outside
	 * selectedBones with its children; a null set admits every bone.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 entityWorld, Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requestedBones, Set<?> selectedBones) {
		if (frames.size() >= 1024 || depth > 128 || selectedBones != null && !selectedBones.contains(bone))
			return;
		// Paired with the call in finally, so each bone's transforms are undone even if one throws
		// and siblings start from their parent's matrix.
		poseStack.m_85836_();
		try {
			// Same order GeckoLib uses to draw a bone: translate, move to pivot, rotate, scale;
			// the frame is read at the pivot.
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f matrix = poseStack.m_85850_().m_252922_();
				// Axes are differences between transformed unit tips and the origin, so they carry
				// bone scale; a bone scaled by 2 yields axes of length 2.
				Vector3f origin = matrix.transformPosition(new Vector3f());
				Vector3f xTip = matrix.transformPosition(new Vector3f(1, 0, 0));
				Vector3f yTip = matrix.transformPosition(new Vector3f(0, 1, 0));
				Vector3f zTip = matrix.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(entityWorld.m_82520_(origin.x, origin.y, origin.z), new Vec3(xTip.x - origin.x, xTip.y - origin.y, xTip.z - origin.z), new Vec3(yTip.x - origin.x, yTip.y - origin.y, yTip.z - origin.z), new Vec3(zTip.x - origin.x, zTip.y - origin.y, zTip.z - origin.z));
				// Frames with non-finite values are dropped, but the walk still descends into
				// children.
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			// Children are walked from this bone's transform without the pivot offset, as the draw
			// path does.
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					return;
				geckoRendererWalk(poseStack, child, entityWorld, frames, depth + 1, requestedBones, selectedBones);
			}
		} finally {
			poseStack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorShieldEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Both fields are saved and restored in finally, so nested render calls such as re-render
		// passes see and leave the outer draw's state.
		AnimatedWorldMesh.Capture previousCapture = gpuCapture;
		gpuCapture = null;
		boolean previousUseShaderBoneCache = useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, no glow mask, and
		// Iris entity buffers in use.
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity savedTarget = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(animatable);
				// A null mesh leaves gpuCapture null, so this draw falls back to per-bone
				// rendering.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Precondition: with a capture active, bufferSource must be a
			// MultiBufferSource.BufferSource or this cast throws.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previousCapture;
			useShaderBoneCache = previousUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(savedTarget);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Capture sampling wins; otherwise the shader bone cache is tried and the default path
		// runs when it is off or renderBone returns false.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
		} else if (!useShaderBoneCache || !CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (rawEntity instanceof TormentorShieldEntity entity) {
			entity.m_9236_();
			entity.m_20185_();
			entity.m_20186_();
			entity.m_20189_();
			double visualScale = (double) TormentorShieldEntityVisualScaleProcedure.execute(entity);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale, visualScale, visualScale);
		}
		return new double[3];
	}

	/**
	 * Runs {@code draw} with {@link #geckoGlowMask} set to {@code glowTexture}, so cubes
	 * not visible in that mask are skipped. Nests safely: the previous mask is restored afterwards.
	 */
	public void geckoGlowPass(ResourceLocation glowTexture, Runnable draw) {
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = glowTexture;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes not visible in it are skipped; otherwise CubeGeometrySupport
		// draws the cube, and GeckoLib draws it only when that returns false.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

}
