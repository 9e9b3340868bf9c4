/*
 * Renders the Voidlasher shadow clone through GeckoLib and also gives other code its posed bones
 * and its bounds. A draw runs from preRender, which applies a scale taken from the world, into
 * actuallyRender, which may route bone geometry into a captured animated mesh that is submitted
 * after the normal pass, and then down to renderCubesOfBone and renderCube. Three instance fields
 * carry per-draw state between these calls. Each entry point restores them on exit, so a nested
 * draw leaves the outer draw's values intact. geckoRendererBones replays the same scale, rotation
 * and animation steps on a fresh stack to produce world-space frames per bone, without emitting
 * any vertices.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.VoidlasherShadowCloneEntity;
import net.lanvirel.entity.model.VoidlasherShadowCloneModel;
import net.lanvirel.procedures.MothShadowCloneEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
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

public class VoidlasherShadowCloneRenderer extends GeoEntityRenderer<VoidlasherShadowCloneEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Active mesh capture for the current actuallyRender call. While it is non-null,
	 * renderCubesOfBone samples bones into it instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first render that has a render type, outside a glow pass, and when
	 * AnimatedWorldMesh reports Iris entity buffers.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass. While set, cubes are filtered by this mask and both GPU
	 * mesh paths are turned off.
	 */
	private ResourceLocation geckoGlowMask;

	public VoidlasherShadowCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new VoidlasherShadowCloneModel());
		this.f_114477_ = 2f;
	}

	@Override
	public RenderType getRenderType(VoidlasherShadowCloneEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When this entity check holds, the parent's render type is kept. Otherwise the entity
		// texture is drawn with a fixed render type.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110473_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, VoidlasherShadowCloneEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// The scale is computed from the world alone, so every clone in one level gets the same
		// value. It reaches the parent through its height and width scale fields.
		float partScale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world);
		this.scaleHeight = partScale;
		this.scaleWidth = partScale;
		float previewScale = entity.geckoPreviewScale();
		// Skipped on re-renders and whenever the preview scale is exactly 1.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(VoidlasherShadowCloneEntity entity) {
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof VoidlasherShadowCloneEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// A fresh stack keeps the frames relative to the entity. The interpolated world origin is
		// added to each frame later.
		PoseStack stack = new PoseStack();
		Level world = entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float baseScale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world);
		// A NaN or infinite scale would poison every matrix, so an empty map is returned instead.
		if (!Float.isFinite(baseScale))
			return Map.of();
		stack.m_85841_(baseScale, baseScale, baseScale);
		boolean mount = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		// Both yaws are interpolated between their previous and current values by partialTick.
		float bodyYawBits = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYawBits = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float relativeYawBits = headYawBits - bodyYawBits;
		float yawOffset = bodyYawBits;
		// When riding a living mount, the head is limited to 85 degrees off the mount's body. For
		// example, head 100 and mount body 0 give a clamp of 85, so the offset is 15. Because 85²
		// = 7225 exceeds 2500, the offset gains 17 and becomes 32, which leaves a relative yaw of
		// 68.
		if (mount && entity.m_20202_() instanceof LivingEntity livingEntity) {
			bodyYawBits = Mth.m_14189_(partialTick, livingEntity.f_20884_, livingEntity.f_20883_);
			float clampBits = Mth.m_14036_(Mth.m_14177_(headYawBits - bodyYawBits), -85.0F, 85.0F);
			yawOffset = headYawBits - clampBits;
			if (clampBits * clampBits > 2500.0F)
				yawOffset += clampBits * 0.2F;
			relativeYawBits = headYawBits - yawOffset;
		}
		// A sleeping entity is shifted against the bed direction by its standing eye height minus
		// 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float eyeHeight = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bedDirection.m_122429_() * eyeHeight, 0.0F, -bedDirection.m_122431_() * eyeHeight);
			}
		}
		// The age passed in is the tick count plus partialTick, so rotations track the same frame
		// time as drawing.
		this.applyRotations(entity, stack, (float) entity.f_19797_ + partialTick, yawOffset, partialTick);
		// Animations are evaluated here only when no IK pose has been evaluated for this entity.
		// Otherwise the bones keep the state they already hold.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float animationPosition = 0.0F;
			float animationSpeed = 0.0F;
			if (!mount && entity.m_6084_()) {
				animationSpeed = entity.f_267362_.m_267711_(partialTick);
				animationPosition = entity.f_267362_.m_267590_(partialTick);
				// When m_6162_ holds, the limb position advances three times as fast.
				if (entity.m_6162_())
					animationPosition *= 3.0F;
				if (animationSpeed > 1.0F)
					animationSpeed = 1.0F;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Movement is the mean of the absolute horizontal velocities. For example, x 0.2 and z
			// -0.1 give 0.15.
			float movement = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F;
			boolean wasMoving = movement >= this.getMotionAnimThreshold(entity) && animationSpeed != 0.0F;
			AnimationState<VoidlasherShadowCloneEntity> animationState = new AnimationState<>(entity, animationPosition,
					animationSpeed, partialTick, wasMoving);
			long instanceId = this.getInstanceId(entity);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(mount, entity.m_6162_(), -relativeYawBits, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
			this.getGeoModel().handleAnimations(entity, instanceId, animationState);
		}
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position that every frame offset is added to.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		// The whole-model frame is stored only when all of its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		// Restricts the walk to the requested bones and the hierarchy that leads to them.
		Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			// Caps the map at 1024 entries, counting the model frame.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, bone, origin, result, 0, requestedBones, selectedBones);
		}
		// Returns an unmodifiable copy. Map.copyOf does not keep the LinkedHashMap's insertion
		// order.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requestedBones, Set<?> selectedBones) {
		// The depth limit of 128 bounds recursion on malformed or cyclic bone trees.
		if (result.size() >= 1024 || depth > 128)
			return;
		// A null selection means every bone is walked.
		if (selectedBones != null && !selectedBones.contains(bone))
			return;
		// The push here is paired with the pop in the finally block, so the caller's stack stays
		// balanced even when a transform throws.
		stack.m_85836_();
		try {
			// Same order as GeckoLib's bone rendering: translate, move to pivot, rotate, then
			// scale.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f pose = stack.m_85850_().m_252922_();
				Vector3f localOrigin = pose.transformPosition(new Vector3f());
				Vector3f localX = pose.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f localY = pose.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f localZ = pose.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				// Each axis is the transformed unit point minus the transformed origin, which
				// gives the matrix's basis vectors including bone scale.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(localOrigin.x, localOrigin.y, localOrigin.z),
						new Vec3(localX.x - localOrigin.x, localX.y - localOrigin.y, localX.z - localOrigin.z),
						new Vec3(localY.x - localOrigin.x, localY.y - localOrigin.y, localY.z - localOrigin.z),
						new Vec3(localZ.x - localOrigin.x, localZ.y - localOrigin.y, localZ.z - localOrigin.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children are walked after leaving the pivot, so their transforms build on this
			// bone's full matrix.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requestedBones, selectedBones);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, VoidlasherShadowCloneEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// The previous values are saved because re-renders can enter this method while an outer
		// call is still running.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// The GPU mesh is chosen only for a first render with a render type and outside a glow
			// pass.
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red,
					green, blue, alpha);
			// Submitted after the parent render, because the parent's bone traversal is what fills
			// the capture through renderCubesOfBone.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue,
						alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// During capture the bone's pose is recorded and its cubes are not drawn.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Falls back to the parent path when the shader cache declines this bone.
		if (useShaderBoneCache
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-sized box of three values.
		if (!(raw instanceof VoidlasherShadowCloneEntity entity))
			return new double[3];
		Level world = entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = MothShadowCloneEntityVisualScaleProcedure.execute(world);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// Model bounds are scaled uniformly by the same world scale used in preRender.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored in the finally block, so nested glow passes stack
		// correctly.
		ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// In a glow pass, cubes that the mask marks as not visible are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// The parent cube renderer runs only when CubeGeometrySupport does not handle the cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
