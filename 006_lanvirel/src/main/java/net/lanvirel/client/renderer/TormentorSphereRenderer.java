/*
 * Draws the sphere entity as a GeckoLib model and also answers two queries without drawing:
 * per-bone world frames and default model bounds. All three paths take their uniform scale from
 * TormentorSphereEntityVisualScaleProcedure. During a draw, actuallyRender may open a GPU mesh
 * capture; while it is set, renderCubesOfBone records bone poses into it instead of emitting
 * vertices, and the capture is submitted once the parent traversal ends. The capture, shader-cache
 * flag and glow mask are instance fields that are saved and restored around each call, so a nested
 * draw or re-render sees its own values and the outer values return afterwards.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.TormentorSphereEntity;
import net.lanvirel.entity.layer.TormentorSphereLayer;
import net.lanvirel.entity.model.TormentorSphereModel;
import net.lanvirel.procedures.TormentorSphereEntityVisualScaleProcedure;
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

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class TormentorSphereRenderer extends GeoEntityRenderer<TormentorSphereEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/** Non-null only while capturing a frame's cubes into a mesh; see {@link #renderCubesOfBone}. */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first-pass draw that has a render type, has no glow mask, and for which
	 * AnimatedWorldMesh.usesIrisEntityBuffers() holds; renderCubesOfBone then tries
	 * CubeGeometrySupport.renderBone before the parent path.
	 */
	private boolean useShaderBoneCache;
	/** Non-null only while {@link #geckoGlowPass} draws a mask: cubes omitting it stay invisible. */
	private ResourceLocation geckoGlowMask;

	public TormentorSphereRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorSphereModel());
		this.f_114477_ = 0f;
		// The layer gets this renderer, so it can reach members such as geckoGlowPass.
		this.addRenderLayer(new TormentorSphereLayer(this));
	}

	@Override
	public RenderType getRenderType(TormentorSphereEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_() holds, the parent's render type is kept; otherwise a type is built by
		// RenderType.m_110458_ from this entity's texture.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorSphereEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = TormentorSphereEntityVisualScaleProcedure.execute(entity);
		float s = (float) scale;
		// The parent preRender applies scaleHeight and scaleWidth, so they must be set before the
		// super call below.
		this.scaleHeight = s;
		this.scaleWidth = s;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, and a value of exactly 1 is skipped
		// because it would change nothing.
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);

		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay,
				red, green, blue, alpha);
	}


	/**
	 * Rebuilds the entity's pose on a fresh PoseStack, covering scale, riding yaw, sleep offset,
	 * rotations and animation, and then records a frame for each wanted bone. Other entity types
	 * and a non-finite scale give an empty map. The result is an immutable copy.
	 */
	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorSphereEntity entity))
			return java.util.Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float scale = (float) TormentorSphereEntityVisualScaleProcedure.execute(entity);
		// A NaN or infinite scale would make every frame non-finite, so nothing is returned.
		if (!Float.isFinite(scale))
			return java.util.Map.of();
		stack.m_85841_(scale, scale, scale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;

		if (shouldSit && entity.m_20202_() instanceof LivingEntity ridingEntity) {
			bodyYaw = Mth.m_14189_(partialTick, ridingEntity.f_20884_, ridingEntity.f_20883_);
			// The head-minus-mount difference, after Mth.m_14177_, is clamped to -85..85, and the
			// body is turned a further 20% when it exceeds 50 degrees (50 squared is 2500). For
			// example, with head 100 and mount body 0 the clamp gives 85, so bodyYaw is 15 + 17 =
			// 32 and netHeadYaw is 68.
			float clampedBodyYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clampedBodyYaw;
			if (clampedBodyYaw * clampedBodyYaw > 2500f)
				bodyYaw += clampedBodyYaw * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}

		if (entity.m_20089_() == Pose.SLEEPING) {
			// A non-null direction shifts the model against that direction by m_20236_(STANDING)
			// minus 0.1.
			Direction bedOrientation = entity.m_21259_();
			if (bedOrientation != null) {
				float bed = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bedOrientation.m_122429_() * bed, 0F, -bedOrientation.m_122431_() * bed);
			}
		}

		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations run here only when no evaluated IK pose exists; otherwise the bones are read
		// in their current state.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
		float limbSwingAmount = 0f;
		float limbSwing = 0f;
		if (!shouldSit && entity.m_6084_()) {
			limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
			limbSwing = entity.f_267362_.m_267590_(partialTick);
			if (entity.m_6162_())
				limbSwing *= 3f;
			if (limbSwingAmount > 1f)
				limbSwingAmount = 1f;
		}

		float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
		Vec3 deltaMovement = entity.m_20184_();
		// The mean of the absolute x and z motion is compared with the threshold, and a zero
		// limbSwingAmount always counts as not moving. For example, x 0.02 and z 0 give 0.01.
		boolean isMoving = (float) (Math.abs(deltaMovement.f_82479_) + Math.abs(deltaMovement.f_82481_)) / 2
				>= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		AnimationState<TormentorSphereEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount,
				partialTick, isMoving);
		long instanceId = getInstanceId(entity);
		animationState.setData(DataTickets.TICK, entity.getTick(entity));
		animationState.setData(DataTickets.ENTITY, entity);
		animationState.setData(DataTickets.ENTITY_MODEL_DATA,
				new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
		getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
		getGeoModel().handleAnimations(entity, instanceId, animationState);
		}
		// This runs after rotations and animation and before any frame is read, so every recorded
		// frame, the model frame included, carries the 0.01 lift.
		stack.m_252880_(0.0f, 0.01f, 0.0f);

		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> bones = new java.util.LinkedHashMap<>();
		// Each axis is interpolated by partialTick from the f_19790_/f_19791_/f_19792_ fields to
		// the current coordinates.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, x), Mth.m_14139_(partialTick, entity.f_19791_, y),
				Mth.m_14139_(partialTick, entity.f_19792_, z));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			bones.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// When selected is non-null, the walk skips any bone outside it; a bone's own frame is
		// stored only when its name is requested, or for every bone when requested is null.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// At most 1024 entries are kept, counting the model frame.
			if (bones.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, bones, 0, requested, selected);
		}
		return java.util.Map.copyOf(bones);
	}

	/**
	 * Applies each bone's transform in GeckoLib order and records its frame, then recurses into
	 * its children. Depth beyond 128 or a full map stops descent. Push and pop are paired in the
	 * finally block, so the caller's stack is balanced even when a child throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			java.util.Map<String, GeckoRendererBoneFrame> bones,
			int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		if (bones.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Axes are differences of transformed unit points, so they carry the bone's
				// rotation and scale; a pure uniform scale of 2 gives an x axis of (2,0,0).
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f px = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f py = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f pz = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(px.x - p.x, px.y - p.y, px.z - p.z), new Vec3(py.x - p.x, py.y - p.y, py.z - p.z),
						new Vec3(pz.x - p.x, pz.y - p.y, pz.z - p.z));
				if (frame.finite())
					bones.put(bone.getName(), frame);
			}
			// Children start from the bone's own position rather than its pivot, which matches the
			// order GeckoLib uses when drawing.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (bones.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, bones, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorSphereEntity animatable, BakedGeoModel model,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// The outer capture and flag are saved so a nested draw cannot overwrite them; the finally
		// block restores them.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null, and the returned value is handed back to restoreDraw on exit.
		Entity ground = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
		// A capture is opened only on a first pass that has a render type and no glow mask; its
		// flag records whether renderType equals RenderType.m_110473_ for the texture.
		if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
			ResourceLocation texture = m_5478_(animatable);
			AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(
					model, animatable, renderType, texture, bufferSource, alpha);
			if (mesh != null)
				gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
		}

		super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick,
				packedLight, packedOverlay, red, green, blue, alpha);
		// The parent traversal has fed the capture through renderCubesOfBone, so submit must
		// follow it. The cast requires bufferSource to be a MultiBufferSource.BufferSource
		// whenever a capture exists.
		if (gpuCapture != null)
			gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	/**
	 * The routes are tried in order: sample into an open capture, then the shader bone cache when
	 * it is enabled and reports success, and otherwise the parent's per-cube path.
	 */
	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer,
				packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof TormentorSphereEntity entity))
			return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = TormentorSphereEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Runs {@code draw} with {@code mask} as the active glow mask, so {@link #renderCube} skips every cube
	 * that is not visible for that mask. The previous mask is restored afterwards.
	 */
	public void geckoGlowPass(ResourceLocation mask, Runnable draw) {
		ResourceLocation prev = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			// The draw runs on this thread, and the finally block restores prev even if it throws,
			// so nested passes unwind in order.
			draw.run();
		} finally {
			this.geckoGlowMask = prev;
		}
	}

	/**
	 * A cube hidden under the active mask is skipped before anything else; a true result from
	 * CubeGeometrySupport.render means the cube is already drawn, so the parent is skipped.
	 */
	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay,
				red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
