/*
 * Renders the shadow clone through GeckoLib, scaled evenly by the value
 * ArachnoidShadowScaleProcedure returns for the entity's level. It also serves per-bone world
 * frames and default bounds to other renderer code through the two interfaces it implements.
 * geckoRendererBones rebuilds the pose a normal draw would use on a fresh PoseStack (scale,
 * rotations, an optional animation pass) and walks the bone tree into a map of frames keyed by
 * bone name. Drawing runs actuallyRender, then renderCubesOfBone, then renderCube. Three fields
 * act as scoped state: actuallyRender sets two of them and geckoGlowPass sets the third, and each
 * is restored in a finally block so nested draws see the outer values again.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.ArachnoidShadowCloneEntity;
import net.lanvirel.entity.layer.ArachnoidShadowCloneLayer;
import net.lanvirel.entity.model.ArachnoidShadowCloneModel;
import net.lanvirel.procedures.ArachnoidShadowScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ArachnoidShadowCloneRenderer extends GeoEntityRenderer<ArachnoidShadowCloneEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Mesh capture for the current first-pass draw. While it is set, bones are sampled into it
	 * instead of emitting vertices, and actuallyRender submits it after the superclass finishes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	/**
	 * True only inside a non-re-render actuallyRender call that has a render type and no glow
	 * mask, and only when AnimatedWorldMesh reports Iris entity buffers.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs. It turns off mesh capture and the shader bone cache,
	 * and it filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;

	public ArachnoidShadowCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ArachnoidShadowCloneModel());

		this.f_114477_ = 2f;
		this.addRenderLayer(new ArachnoidShadowCloneLayer(this));
	}


	@Override
	public RenderType getRenderType(ArachnoidShadowCloneEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When animatable.m_20145_() is true the GeckoLib default type is kept; otherwise
		// RenderType.m_110458_ is built from the entity's texture.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110458_(this.m_5478_(animatable));
		}
	}

	@Override
	public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, ArachnoidShadowCloneEntity entity,
			BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float age = (float) ArachnoidShadowScaleProcedure.execute(world);
		// The level-driven scale goes into the superclass's width and height scale fields on every
		// frame, so it follows the procedure's current value.
		this.scaleHeight = age;
		this.scaleWidth = age;
		float preview = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, so a re-render on the same stack
		// does not multiply it again (0.5 would become 0.25).
		if (!isReRender && preview != 1.0F) {
			poseStack.m_85841_(preview, preview, preview);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(ArachnoidShadowCloneEntity entity) {
		// A zero maximum means no death tilt is applied in applyRotations.
		return 0.0F;
	}


	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof ArachnoidShadowCloneEntity entity))
			return java.util.Map.of();
		software.bernie.geckolib.cache.object.BakedGeoModel sourceModel = this.getGeoModel()
				.getBakedModel(this.getGeoModel().getModelResource(entity));
		com.mojang.blaze3d.vertex.PoseStack poseStack = new com.mojang.blaze3d.vertex.PoseStack();
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float age = (float) ArachnoidShadowScaleProcedure.execute(world);
		// A non-finite scale yields an empty map rather than frames full of NaN.
		if (!java.lang.Float.isFinite(age))
			return java.util.Map.of();
		poseStack.m_85841_(age, age, age);
		// True when riding a vehicle whose shouldRiderSit is true. It becomes the sitting flag in
		// EntityModelData and suppresses limb swing.
		boolean crawling = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();

		float tick = entity.f_19797_ + partialTick;
		float bodyRot = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headRot = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headRot - bodyRot;
		// When seated on a living vehicle, body yaw follows the vehicle's body, clamped to 85
		// degrees from the head, and beyond 50 degrees (2500 is 50 squared) it turns 20% further
		// toward the head. With head 0 and vehicle body 70: bodyDiff is -70, bodyRot is 70, then
		// 70 minus 14 gives 56, so netHeadYaw is -56.
		if (crawling && entity.m_20202_() instanceof net.minecraft.world.entity.LivingEntity vehicle) {
			bodyRot = net.minecraft.util.Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float bodyDiff = net.minecraft.util.Mth.m_14036_(net.minecraft.util.Mth.m_14177_(headRot - bodyRot), -85.0F,
					85.0F);
			bodyRot = headRot - bodyDiff;
			if (bodyDiff * bodyDiff > 2500.0F)
				bodyRot += bodyDiff * 0.2F;
			netHeadYaw = headRot - bodyRot;
		}
		if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
			net.minecraft.core.Direction bedDir = entity.m_21259_();
			// A sleeping pose shifts the model opposite bedDir by the standing eye height minus
			// 0.1.
			if (bedDir != null) {
				float eye = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				poseStack.m_252880_(-bedDir.m_122429_() * eye, 0.0F, -bedDir.m_122431_() * eye);
			}
		}
		this.applyRotations(entity, poseStack, tick, bodyRot, partialTick);
		// Animations run here only when no IK pose has already been evaluated for this entity;
		// otherwise the bones keep their current state.
		if (!net.lanvirel.client.renderer.GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0.0F;
			float limbSwing = 0.0F;
			if (!crawling && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				// With m_6162_() true, the swing phase is tripled; the swing amount is capped at
				// 1.
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				if (limbSwingAmount > 1.0F)
					limbSwingAmount = 1.0F;
			}
			float headPitch = net.minecraft.util.Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
			// Motion is the mean of the absolute x and z velocity. For example, (0.1, 0, 0.05)
			// gives 0.075, which must reach the threshold while the swing amount is nonzero.
			boolean moving = (float) (java.lang.Math.abs(velocity.f_82479_) + java.lang.Math.abs(velocity.f_82481_))
					/ 2.0F >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<ArachnoidShadowCloneEntity> animationState = new AnimationState<>(entity, limbSwing,
					limbSwingAmount, partialTick, moving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(crawling, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
		}
		poseStack.m_252880_(0.0F, 0.01F, 0.0F);
		java.util.Map<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Interpolated world position; the pose stack gives positions relative to the entity, and
		// each frame adds them to this origin.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = net.lanvirel.client.renderer.GeckoRendererSources.modelFrame(poseStack,
				origin);
		// Frames with non-finite values are dropped, here and in the walk.
		if (modelFrame.finite())
			result.put(net.lanvirel.client.renderer.GeckoRendererSources.MODEL_FRAME, modelFrame);
		// Only bones in selected are entered, and only names in requested are recorded; a null
		// requested records every visited bone.
		java.util.Set<String> requested = net.lanvirel.client.renderer.GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = net.lanvirel.client.renderer.GeckoRendererSources
				.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(),
						bone -> bone.getChildBones());
		for (software.bernie.geckolib.cache.object.GeoBone bone : sourceModel.topLevelBones()) {
			// The map is capped at 1024 entries, checked again at every level of the walk.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, bone, origin, result, 0, requested, selected);
		}
		return java.util.Map.copyOf(result);
	}

	/**
	 * Recursive depth-first walk that mirrors GeckoLib's per-bone transforms. Recursion stops past
	 * depth 128 or once 1024 frames are stored.
	 */
	private static void geckoRendererWalk(com.mojang.blaze3d.vertex.PoseStack poseStack,
			software.bernie.geckolib.cache.object.GeoBone bone, net.minecraft.world.phys.Vec3 origin,
			java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested,
			java.util.Set<?> selected) {
		if (result.size() >= 1024)
			return;
		if (depth > 128)
			return;
		// A null selected set means no filtering by hierarchy.
		if (selected != null && !selected.contains(bone))
			return;
		// Pushing here and popping in finally keeps the shared stack balanced even if a transform
		// call throws, so sibling bones start from the parent's matrix.
		poseStack.m_85836_();
		try {
			// The bone's transforms are applied in the same order GeckoLib uses when drawing, so
			// the frames match the rendered pose.
			software.bernie.geckolib.util.RenderUtils.translateMatrixToBone(poseStack, bone);
			software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(poseStack, bone);
			software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			software.bernie.geckolib.util.RenderUtils.scaleMatrixForBone(poseStack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = poseStack.m_85850_().m_252922_();
				// Each axis is the transformed unit point minus the transformed origin, so bone
				// scale carries into the axis length; a bone scaled by 2 gets an x axis of length
				// 2.
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot offset before the children matches how children are positioned
			// during rendering.
			software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(poseStack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			poseStack.m_85849_();
		}
	}


	@Override
	public void actuallyRender(com.mojang.blaze3d.vertex.PoseStack poseStack, ArachnoidShadowCloneEntity animatable,
			BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green,
			float blue, float alpha) {
		// Previous values are saved and restored in finally, so a nested actuallyRender call
		// leaves the outer draw's capture and flags intact.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderBones = this.useShaderBoneCache;
		this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes register no ground entity; the returned previous entity is restored
		// afterwards.
		Entity previousGround = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture,
						bufferSource, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh,
							renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
					partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submission happens after the superclass draw, once every bone has been sampled.
			// bufferSource must be a MultiBufferSource.BufferSource here because it is cast.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight,
						packedOverlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previousCapture;
			this.useShaderBoneCache = previousShaderBones;
			AnimationGroundSupport.restoreDraw(previousGround);
		}
	}

	@Override
	public void renderCubesOfBone(com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red,
			float green, float blue, float alpha) {
		// An active capture takes precedence over both vertex paths.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// When CubeGeometrySupport.renderBone returns false, drawing falls back to GeckoLib's
		// per-cube path.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight,
				packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}


	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		// An entity of another type gets three zeros.
		if (!(rawEntity instanceof ArachnoidShadowCloneEntity entity))
			return new double[3];
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		double scale = (double) ArachnoidShadowScaleProcedure.execute(world);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The baked model's bounds are scaled evenly by the same level-driven factor used for
		// drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}


	/**
	 * A draw run inside submit sees mask as the active glow mask. The previous mask is restored
	 * even if submit throws, so nested passes unwind correctly.
	 */
	public void geckoGlowPass(ResourceLocation mask, java.lang.Runnable submit) {
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			submit.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
		// skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport drew the cube itself; otherwise the GeckoLib
		// default draws it.
		if (CubeGeometrySupport.render(cube, stack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
