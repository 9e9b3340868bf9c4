/*
 * Draws the larvae entity through GeckoLib and also reports its bone frames and default bounds to
 * other code. Rendering is scaled from TormentorLarvaeEntityVisualScaleProcedure, and
 * actuallyRender may set up an AnimatedWorldMesh capture so that renderCubesOfBone samples bones
 * into it instead of writing vertices. Three instance fields carry per-draw state; each is saved
 * and restored around the call that sets it, so nested passes see their own values.
 * geckoRendererBones rebuilds the pose on a fresh PoseStack and walks the bones to turn each pose
 * matrix into a world-space frame. geckoGlowPass sets a mask texture that turns capture off and
 * filters cubes in renderCube.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorLarvaeEntity;
import net.lanvirel.entity.model.TormentorLarvaeModel;
import net.lanvirel.procedures.TormentorLarvaeEntityVisualScaleProcedure;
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

public class TormentorLarvaeRenderer extends GeoEntityRenderer<TormentorLarvaeEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender call that picked a mesh; while it is set,
	 * renderCubesOfBone feeds bones into it and draws nothing.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set for each actuallyRender call and true only on a first pass with a render type, no glow
	 * mask and AnimatedWorldMesh.usesIrisEntityBuffers() true.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Mask texture of the current geckoGlowPass, or null outside one; a non-null value turns off
	 * GPU capture and the shader bone cache.
	 */
	private ResourceLocation geckoGlowMask;

	public TormentorLarvaeRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorLarvaeModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(TormentorLarvaeEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_() is true the GeckoLib default type is kept; otherwise
		// RenderType.m_110458_ is built from the entity's texture.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorLarvaeEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {

		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// One value feeds both scaleHeight and scaleWidth, so the model is always scaled evenly.
		float scale = (float) TormentorLarvaeEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;

		float geckoPreviewScale = entity.geckoPreviewScale();
		// The preview scale is applied only when isReRender is false, and the multiply is skipped
		// when the value is exactly 1.
		if (!isReRender && geckoPreviewScale != 1.0f) {
			poseStack.m_85841_(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
		}

		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorLarvaeEntity entityLivingBaseIn) {
		// Returning 0 removes the tilt that GeckoLib's applyRotations adds while the entity is
		// dying.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields an empty map rather than an error.
		if (!(rawEntity instanceof TormentorLarvaeEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// A fresh identity stack makes every frame relative to the interpolated render origin
		// added later, not to the camera.
		PoseStack stack = new PoseStack();

		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float scale = (float) TormentorLarvaeEntityVisualScaleProcedure.execute(entity);
		// A NaN or infinite scale would spread through every matrix, so nothing is reported.
		if (!Float.isFinite(scale))
			return Map.of();
		stack.m_85841_(scale, scale, scale);
		boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding case: the body follows the vehicle's yaw, the head offset is clamped to ±85, and
		// past 50 (2500 = 50²) the body moves 20% toward the head. Example: head 0, vehicle body
		// 70 gives clamped -70, body 70 - 14 = 56, net head yaw -56.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity) {
			bodyYaw = Mth.m_14189_(partialTick, ((LivingEntity) entity.m_20202_()).f_20884_, ((LivingEntity) entity.m_20202_()).f_20883_);
			float clampedYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clampedYaw;
			if (clampedYaw * clampedYaw > 2500f)
				bodyYaw += clampedYaw * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity is shifted by m_20236_(Pose.STANDING) minus 0.1, along the negated x
		// and z steps of the m_21259_ direction.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float eyePosOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bedDirection.m_122429_() * eyePosOffset, 0.0F, -bedDirection.m_122431_() * eyePosOffset);
			}
		}
		// ageInTicks is the tick count plus partialTick; the overridden applyRotations below
		// replaces bodyYaw with the sampled visual yaw.
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animation state is built and handled only while hasEvaluatedIkPose is false; otherwise
		// bones are read as they stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbSwingAmount = 0.0F;
			// Swing stays 0 while sitting or when m_6084_() is false; m_6162_() triples the swing,
			// and the amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0f;
				if (limbSwingAmount > 1f)
					limbSwingAmount = 1f;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 motion = entity.m_20184_();
			// Moving needs mean horizontal speed at or above the threshold and a non-zero swing
			// amount; motion x 0.02 and z 0.04 gives a mean of 0.03.
			boolean isMoving = (float) (Math.abs(motion.f_82479_) + Math.abs(motion.f_82481_)) / 2f >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<TormentorLarvaeEntity> animationState = new AnimationState<TormentorLarvaeEntity>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			long instanceId = getInstanceId(entity);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			// Extra data is added before handleAnimations so that the animation step already has
			// it in the state.
			this.getGeoModel().addAdditionalStateData(entity, instanceId, animationState::setData);
			this.getGeoModel().handleAnimations(entity, instanceId, animationState);
		}
		// The 0.01 lift comes after the rotations and before any frame is read, so the model frame
		// and every bone frame carry it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 entityRenderOrigin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, entityRenderOrigin);
		// Non-finite frames are dropped rather than stored.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requestedNames = GeckoRendererSources.requestedBones(rawEntity);
		// geckoRendererWalk treats a null selection or a null name set as no filter.
		Set<GeoBone> selectedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedNames, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The result is capped at 1024 entries, checked here and again inside the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, entityRenderOrigin, result, 0, requestedNames, selectedBones);
		}
		// Map.copyOf returns an unmodifiable map whose iteration order is not the LinkedHashMap
		// insertion order.
		return Map.copyOf(result);
	}

	// Records the world-space frame of each requested bone while descending the selected hierarchy.
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requestedNames, Set<?> selectedBones) {
		// Stops at 1024 recorded entries or beyond depth 128, and skips any bone outside a
		// non-null selection together with its children.
		if (result.size() >= 1024 || depth > 128 || selectedBones != null && !selectedBones.contains(bone))
			return;
		// Push and the pop in finally keep the shared stack balanced even if a bone transform
		// throws.
		stack.m_85836_();
		try {
			// The pose is built as translate, pivot, rotate, scale, and the frame is read while
			// still at the pivot.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requestedNames == null || requestedNames.contains(bone.getName())) {
				Matrix4f transform = stack.m_85850_().m_252922_();
				// Each axis is the transformed unit point minus the transformed origin, so it
				// carries rotation and scale; with total scale 2 every axis has length 2.
				Vector3f worldOrigin = transform.transformPosition(new Vector3f());
				Vector3f worldX = transform.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
				Vector3f worldY = transform.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
				Vector3f worldZ = transform.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(worldOrigin.x, worldOrigin.y, worldOrigin.z), new Vec3(worldX.x - worldOrigin.x, worldX.y - worldOrigin.y, worldX.z - worldOrigin.z), new Vec3(worldY.x - worldOrigin.x, worldY.y - worldOrigin.y, worldY.z - worldOrigin.z), new Vec3(worldZ.x - worldOrigin.x, worldZ.y - worldOrigin.y, worldZ.z - worldOrigin.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children start from the un-pivoted matrix so their transforms stack on this bone's.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requestedNames, selectedBones);
			}
		} finally {
			stack.m_85849_();
		}
	}

	private float ultimateVisualYaw(TormentorLarvaeEntity entity, float partialTick, float vanillaYaw) {
		float visualYaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return visualYaw;
	}

	@Override
	protected void applyRotations(TormentorLarvaeEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		// Every caller, geckoRendererBones included, gets the yaw from ultimateSampleVisualYaw
		// with the passed yaw as its input.
		super.applyRotations(entity, poseStack, ageInTicks, this.ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, TormentorLarvaeEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partialTick, int light,
			int overlay, float red, float green, float blue, float alpha) {
		// Saving and clearing these fields keeps a nested re-render from sampling into or
		// submitting the outer capture; finally puts both back.
		var previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		var previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; whatever enterDraw returns goes back to restoreDraw in finally.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// Capture is tried only on a first pass with AnimatedWorldMesh available, a render
			// type and no glow mask.
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			// During this call renderCubesOfBone samples bones into any capture; submit comes
			// after all bones are sampled and needs buffers to be a BufferSource.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partialTick, light, overlay, red, green, blue, alpha);
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previousCapture;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// The capture takes priority over both other paths, and nothing is written to vertices.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// Falls through to GeckoLib when the cache flag is off or CubeGeometrySupport.renderBone
		// returns false.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero array of length 3.
		if (!(raw instanceof TormentorLarvaeEntity entity))
			return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = TormentorLarvaeEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The earlier mask is restored even if draw throws, so nested glow passes unwind in order.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// In a glow pass, cubes that GlowMaskSupport.visible rejects are skipped; the rest try
		// CubeGeometrySupport.render before GeckoLib.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
