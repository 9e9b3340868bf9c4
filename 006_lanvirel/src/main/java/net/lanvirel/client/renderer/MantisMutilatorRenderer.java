/*
 * Draws the mantis entity through GeckoLib at a fixed 3.1 scale, and lets other code ask where its
 * posed bones sit in the world without drawing anything. ultimateSampleSeat and geckoRendererBones
 * rebuild the drawn pose on a fresh PoseStack. They apply scale, rider and sleep adjustments,
 * applyRotations and animation in the same order, then walk the bone hierarchy to world-space
 * points or frames. While drawing, actuallyRender sets per-call fields that renderCubesOfBone
 * reads, then restores the outer values in a finally block. geckoGlowPass scopes the glow mask the
 * same way for renderCube.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.client.RiderBoneRenderer;
import net.lanvirel.entity.MantisMutilatorEntity;
import net.lanvirel.entity.model.MantisMutilatorModel;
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

public class MantisMutilatorRenderer extends GeoEntityRenderer<MantisMutilatorEntity> implements RiderBoneRenderer, GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender call where AnimatedWorldMesh picked a mesh. While
	 * set, renderCubesOfBone samples bones into it instead of emitting cubes, and the capture is
	 * submitted once after super.actuallyRender.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Decided per actuallyRender call. It is true only on a first pass with a non-null render
	 * type, no glow mask, and AnimatedWorldMesh.usesIrisEntityBuffers returning true.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass. While set it turns off both the GPU capture and the
	 * shader bone cache path, and renderCube drops cubes not visible in this mask.
	 */
	private ResourceLocation geckoGlowMask;

	public MantisMutilatorRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new MantisMutilatorModel());
		this.f_114477_ = 2f;
	}

	@Override
	public RenderType getRenderType(MantisMutilatorEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, GeckoLib's default type is used. Otherwise the type comes from
		// RenderType.m_110473_ with the texture from m_5478_, and the texture argument is ignored.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110473_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, MantisMutilatorEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The 3.1 constant is repeated in ultimateSampleSeat, geckoRendererBones and
		// geckoRendererDefaultBounds. Changing it here alone would make sampled seats, bone frames
		// and bounds disagree with the drawn model.
		float scale = (float) 3.1;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on a first pass and only when it differs from 1. It
		// lands on the stack before GeckoLib's own scaling in super.preRender.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(MantisMutilatorEntity entityLivingBaseIn) {
		// A zero maximum means GeckoLib's death animation tips the body by zero degrees.
		return 0;
	}

	@Override
	public Vec3 ultimateSampleSeat(Entity rawEntity, float partialTick, String name) {
		if (!(rawEntity instanceof MantisMutilatorEntity entity)) {
			return null;
		}
		// The result is discarded; the call fetches the baked model for the entity's resource
		// before getBone looks bones up by name.
		this.getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		GeoBone bone = this.getGeoModel().getBone(name).orElse(null);
		if (bone == null) {
			return null;
		}
		PoseStack stack = new PoseStack();
		float visualScale = (float) 3.1;
		if (!Float.isFinite(visualScale)) {
			return null;
		}
		stack.m_85841_(visualScale, visualScale, visualScale);
		// Sitting needs m_20159_ true, a non-null m_20202_, and that vehicle's shouldRiderSit
		// returning true.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle, body yaw starts from the vehicle's values and the head-to-body
		// difference is clamped to ±85. Past 50 degrees (2500 is 50 squared) the body turns a
		// further fifth of it. Example: a difference of 100 clamps to 85, body = head − 85, 7225 >
		// 2500 adds 17, so netHeadYaw = 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		// Sleeping shifts the stack against the x and z steps of the m_21259_ direction. The shift
		// is scaled by m_20236_(STANDING) minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		// This resolves to the override in this class, so the yaw passes through ultimateVisualYaw
		// before GeckoLib rotates the stack.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		float limbSwing = 0.0F;
		float limbAmount = 0.0F;
		// Limb values stay zero when sitting or when m_6084_ is false. When m_6162_ is true the
		// swing is tripled, and the amount is capped at 1.
		if (!shouldSit && entity.m_6084_()) {
			limbAmount = entity.f_267362_.m_267711_(partialTick);
			limbSwing = entity.f_267362_.m_267590_(partialTick);
			if (entity.m_6162_()) {
				limbSwing *= 3.0F;
			}
			limbAmount = Math.min(1.0F, limbAmount);
		}
		float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
		net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
		// Averages the absolute x and z velocity, e.g. (0.02, 0, 0.04) gives 0.03, and compares it
		// with the motion threshold. A zero limbAmount always counts as not moving.
		boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= getMotionAnimThreshold(entity)
				&& limbAmount != 0.0F;
		// Builds the same animation state as the render path, with head yaw and pitch negated. The
		// seat then follows the current animation frame rather than the rest pose.
		AnimationState<MantisMutilatorEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, isMoving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		// The same 0.01 lift appears in geckoRendererBones, so seats and bone frames share one
		// model origin.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		// Only the translation of the final matrix is read, so the point is where the model origin
		// lands after the bone chain.
		ultimateToSeat(stack, bone, true);
		Vector3f point = stack.m_85850_().m_252922_().transformPosition(new Vector3f());
		double px = point.x;
		double py = point.y;
		double pz = point.z;
		// The model-space offset is added to an entity position computed with partialTick from
		// f_19790_/m_20185_, f_19791_/m_20186_ and f_19792_/m_20189_.
		return new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) + px, Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) + py, Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) + pz);
	}

	// Applies parent transforms fully; the target bone itself is only moved to its pivot.
	private static void ultimateToSeat(PoseStack stack, GeoBone bone, boolean target) {
		// Recursing first puts the root's transform outermost. For root → arm → seat, root and arm
		// get their full transforms, but seat gets only its translate and pivot, so seat's own
		// rotation and scale do not move the point.
		if (bone.getParent() != null) {
			ultimateToSeat(stack, bone.getParent(), false);
		}
		RenderUtils.translateMatrixToBone(stack, bone);
		RenderUtils.translateToPivotPoint(stack, bone);
		if (!target) {
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
		}
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof MantisMutilatorEntity entity)) {
			return Map.of();
		}
		BakedGeoModel model = this.getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = (float) 3.1;
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animation is evaluated here only when no IK pose has been evaluated for the entity;
		// otherwise the bones are read in their current state.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3.0F;
				}
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
			boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= getMotionAnimThreshold(entity)
					&& limbAmount != 0.0F;
			AnimationState<MantisMutilatorEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, isMoving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		// Any frame with a non-finite component is left out, here and in the walk.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		// In the walk, a null requested set means every name and a null selected set means every
		// bone. A bone outside selected is skipped together with its children.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : model.topLevelBones()) {
			// At most 1024 entries are returned, counting the model frame.
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an unmodifiable map.
		return java.util.Map.copyOf(result);
	}

	/**
	 * Stops at 1024 entries or past depth 128. The push here and the pop in finally return the
	 * stack to the caller's state, so each sibling starts from its parent's transform even if a
	 * call throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
			return;
		}
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// Read after rotation and scale but before leaving the pivot. The position is the
			// pivot in world space, and each axis is a unit vector's image minus that position, so
			// it carries rotation and scale. A bone scaled 2 under the 3.1 stack scale yields axes
			// of length 6.2.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Children need the parent's full transform, including the step back from the pivot,
			// matching what ultimateToSeat does for ancestors.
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

	private float ultimateVisualYaw(MantisMutilatorEntity entity, float partialTick, float vanillaYaw) {
		// The entity decides the visual yaw from partialTick and the yaw applyRotations received.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(MantisMutilatorEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		// Drawing and both sampling methods route through here, so all of them rotate by the same
		// visual yaw.
		super.applyRotations(entity, stack, age, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, MantisMutilatorEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Both per-call fields are saved so a nested or re-render call cannot leave its values
		// behind after the finally block.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null; the returned value is handed back to restoreDraw in finally.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// The mesh path runs only on a first pass with a non-null type and no glow mask, when
			// AnimatedWorldMesh is available. The capture's flag records whether the type equals
			// RenderType.m_110473_ for the entity's texture.
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submitted after super.actuallyRender so every bone has been sampled first. The cast
			// requires buffers to be a MultiBufferSource.BufferSource.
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
		// With a capture, the bone's pose is sampled and no cubes are emitted. Otherwise the
		// shader cache path may draw the bone when CubeGeometrySupport.renderBone returns true.
		// Only when neither applies does GeckoLib draw the cubes.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
		} else if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
		} else
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof MantisMutilatorEntity entity) {
			double scale = 3.1;
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		return new double[3];
	}

	/**
	 * The mask holds only while draw runs. The previous mask comes back even if draw throws, so
	 * nested passes restore the outer one.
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
		// During a glow pass, cubes not visible in the mask are dropped. A cube that
		// CubeGeometrySupport.render handles skips GeckoLib's drawing.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
