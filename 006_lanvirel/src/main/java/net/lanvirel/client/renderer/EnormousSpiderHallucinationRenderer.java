/*
 * Draws the spider hallucination through GeckoLib, sized per entity by RandomSpiderSizeProcedure.
 * It also rebuilds the same pose off-screen so other code can read per-bone world frames and
 * default bounds. geckoRendererBones repeats the renderer's scale, yaw, sleeping offset and
 * applyRotations steps on a fresh PoseStack, then walks the bone tree and records a position and
 * axis vectors for each bone. During actuallyRender, three fields steer the per-bone and per-cube
 * hooks: a GPU mesh capture, a shader bone cache flag and a glow mask. Each is saved and restored
 * around the call that sets it, so nested draws see the outer values again.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.EnormousSpiderHallucinationEntity;
import net.lanvirel.entity.model.EnormousSpiderHallucinationModel;
import net.lanvirel.procedures.RandomSpiderSizeProcedure;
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

public class EnormousSpiderHallucinationRenderer extends GeoEntityRenderer<EnormousSpiderHallucinationEntity>
	implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender when AnimatedWorldMesh picks a mesh; while it is non-null,
	 * renderCubesOfBone records bone poses into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first-pass draw that has a render type, no glow mask and Iris entity buffers
	 * in use; it lets renderCubesOfBone try CubeGeometrySupport.renderBone first.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass; it turns off both the GPU capture and the shader bone
	 * cache, and makes renderCube skip cubes that GlowMaskSupport reports as not visible.
	 */
	private ResourceLocation geckoGlowMask;

	public EnormousSpiderHallucinationRenderer(EntityRendererProvider.Context context) {
		super(context, new EnormousSpiderHallucinationModel());
		this.f_114477_ = 8f;
	}

	@Override
	public RenderType getRenderType(EnormousSpiderHallucinationEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
			// When m_20145_ is true the GeckoLib default type is kept; otherwise a type is built
			// straight from this entity's texture with RenderType.m_110458_.
			if ((animatable).m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);

		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, EnormousSpiderHallucinationEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
				// The same procedure value sets both height and width scale, so the model grows
				// uniformly; geckoRendererBones and geckoRendererDefaultBounds call it again so
				// their frames and bounds match the drawn size.
				float s = (float) RandomSpiderSizeProcedure.execute(entity);
		this.scaleHeight = s;
		this.scaleWidth = s;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is pushed onto the stack only on the first pass and only when it
		// differs from 1, so a value of 1 leaves the pose untouched.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);

		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Returning 0 removes GeckoLib's death-time rotation, so a dying entity is not tipped over.
	 */
	@Override
	protected float getDeathMaxRotation(EnormousSpiderHallucinationEntity entityLivingBaseIn) {
		return 0F;
	}

	/**
	 * Rebuilds the drawn pose without drawing and returns world-space frames for the model and its
	 * bones. A non-matching entity or a non-finite scale gives an empty map; otherwise the result
	 * is an unmodifiable copy with at most 1024 frames.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof EnormousSpiderHallucinationEntity entity))
			return Map.of();

		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack matrixStack = new PoseStack();

		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();

		float scale = (float) RandomSpiderSizeProcedure.execute(entity);
		if (!Float.isFinite(scale))
			return Map.of();

		matrixStack.m_85841_(scale, scale, scale);

		// Sitting needs a vehicle that agrees through shouldRiderSit; when it holds, limb swing
		// below stays at 0.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float interpolatedBodyYRot = Mth.m_14189_((float) partialTick, (float) entity.f_20884_, (float) entity.f_20883_);
		float interpolatedHeadYRot = Mth.m_14189_((float) partialTick, (float) entity.f_20886_, (float) entity.f_20885_);
		float interpolatedNetHeadYRot = interpolatedHeadYRot - interpolatedBodyYRot;

		// While riding a living vehicle, the body yaw follows the vehicle and the head is clamped
		// to 85 degrees either side of it. Past 50 degrees (50 squared is 2500) the body turns a
		// fifth of the way toward the head: a 60-degree offset gives 3600 > 2500, so the body
		// moves 12 degrees and the net head yaw becomes 48.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingentity) {
			interpolatedBodyYRot = Mth.m_14189_((float) partialTick, (float) livingentity.f_20884_, (float) livingentity.f_20883_);
			float maxNetHeadRotation = 85.0F;
			float interpolatedYRot = Mth.m_14036_((float) Mth.m_14177_(interpolatedHeadYRot - interpolatedBodyYRot), (float) -maxNetHeadRotation, (float) maxNetHeadRotation);
			interpolatedBodyYRot = interpolatedHeadYRot - interpolatedYRot;
			if (interpolatedYRot * interpolatedYRot > 2500.0F)
				interpolatedBodyYRot += interpolatedYRot * 0.2F;

			interpolatedNetHeadYRot = interpolatedHeadYRot - interpolatedBodyYRot;
		}

		// A sleeping entity with a bed direction is shifted against that direction by the value
		// m_20236_ gives for Pose.STANDING, less 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction direction = entity.m_21259_();
			if (direction != null) {
				float f4 = entity.m_20236_(Pose.STANDING) - 0.1F;
				matrixStack.m_252880_((float)(-direction.m_122429_()) * f4, 0.0F, (float)(-direction.m_122431_()) * f4);
			}
		}

		// Goes through the overridden applyRotations, so the frames use the same visual yaw as the
		// drawn model.
		applyRotations(entity, matrixStack, (float) entity.f_19797_ + partialTick, interpolatedBodyYRot, partialTick);
		// When another source has already posed the bones, the animation step is skipped so that
		// pose is kept. Otherwise the animation controllers run here with the same state data a
		// draw would supply, which leaves the bones posed for the walk below.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0.0F;
			float limbSwing = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = (float) entity.f_267362_.m_267711_(partialTick);
				limbSwing = (float) entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0F;

				// Capped at 1; both swing values stay 0 when sitting or when m_6084_ is false.
				limbSwingAmount = Math.min(1.0F, limbSwingAmount);
			}

			float interpolatedPitch = Mth.m_14179_((float) partialTick, (float) entity.f_19860_, (float) entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// The moving flag needs a horizontal speed at or above the motion threshold, taken as
			// the mean of |x| and |z| velocity, and a non-zero swing amount; for example, a
			// velocity of (0.1, 0, 0.05) gives 0.075.
			boolean initial = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
			AnimationState<EnormousSpiderHallucinationEntity> event = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, initial);
			event.setData(DataTickets.TICK, entity.getTick(entity));
			event.setData(DataTickets.ENTITY, entity);
			event.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -interpolatedNetHeadYRot, -interpolatedPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), event::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), event);
		}

		// Adds a lift of 0.01 in the already-scaled space before any bone is sampled.
		matrixStack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		// The world origin is the position interpolated by partialTick between the previous and
		// current coordinates; bone positions are added to it as offsets.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(matrixStack, origin);
		// Non-finite frames are dropped rather than stored.
		if (modelFrame.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);

		Set<String> requestedBones = GeckoRendererSources.requestedBones(rawEntity);
		// allowedBones limits the walk to the hierarchy that GeckoRendererSources selects for the
		// requested names; the walk treats a null set as no limit.
		Set<GeoBone> allowedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedBones, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			if (frames.size() >= 1024)
				break;

			geckoRendererWalk(matrixStack, bone, origin, frames, 0, requestedBones, allowedBones);
		}

		return Map.copyOf(frames);
	}

	/**
	 * Depth-first walk that applies each bone's translate, pivot, rotate and scale, records a
	 * frame if the bone is requested, then undoes the pivot before visiting the children. It stops
	 * at 1024 frames or past depth 128, and a bone outside allowedBones is skipped along with its
	 * whole subtree. A null requestedBones records every bone visited.
	 */
	private static void geckoRendererWalk(PoseStack matrixStack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> frames, int depth,
			Set<String> requestedBones, Set<?> allowedBones) {
		if (frames.size() >= 1024 || depth > 128 || allowedBones != null && !allowedBones.contains(bone))
			return;

		// Pushing here and popping in finally keeps the shared stack balanced even if a bone
		// throws, so sibling bones start from their parent's pose.
		matrixStack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(matrixStack, bone);
			RenderUtils.translateToPivotPoint(matrixStack, bone);
			RenderUtils.rotateMatrixAroundBone(matrixStack, bone);
			RenderUtils.scaleMatrixForBone(matrixStack, bone);
			if (requestedBones == null || requestedBones.contains(bone.getName())) {
				Matrix4f pose = matrixStack.m_85850_().m_252922_();
				// Axes are the transformed unit points minus the transformed origin, so they carry
				// rotation and scale: with only a uniform scale of 2, axisX is (2, 0, 0).
				Vector3f position = pose.transformPosition(new Vector3f());
				Vector3f axisX = pose.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f axisY = pose.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f axisZ = pose.transformPosition(new Vector3f(0F, 0F, 1F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(position.x, position.y, position.z),
						new Vec3(axisX.x - position.x, axisX.y - position.y, axisX.z - position.z),
						new Vec3(axisY.x - position.x, axisY.y - position.y, axisY.z - position.z),
						new Vec3(axisZ.x - position.x, axisZ.y - position.y, axisZ.z - position.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}

			// Undoes the pivot offset before the children, so each child's own translate and pivot
			// start from the parent's origin rather than from its pivot.
			RenderUtils.translateAwayFromPivotPoint(matrixStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					return;

				geckoRendererWalk(matrixStack, child, origin, frames, depth + 1, requestedBones, allowedBones);
			}
		} finally {
			matrixStack.m_85849_();
		}
	}

	/**
	 * The yaw comes from the entity's own sampler, which gets the vanilla yaw as input.
	 */
	private float ultimateVisualYaw(EnormousSpiderHallucinationEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);

		return yaw;
	}

	/**
	 * Both drawing and geckoRendererBones route yaw through here, so the bone frames turn with the
	 * drawn model.
	 */
	@Override
	protected void applyRotations(EnormousSpiderHallucinationEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, EnormousSpiderHallucinationEntity animatable, BakedGeoModel model, RenderType type, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Saves the outer values so a nested actuallyRender, such as a re-render pass, cannot
		// leave its capture or flag behind; the finally block restores them.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousUseShaderBoneCache = useShaderBoneCache;
		useShaderBoneCache = !isReRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes hand null to AnimationGroundSupport; whatever it returns is passed back
		// to restoreDraw in finally.
		Entity ground = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			// A mesh capture is tried only on the first pass, with a type, outside a glow pass and
			// when AnimatedWorldMesh is available; the boolean records whether the type equals
			// RenderType.m_110473_ for this texture.
			if (!isReRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, type, texture, bufferSource, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}

			super.actuallyRender(poseStack, animatable, model, type, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// With a capture, super only sampled bone poses through renderCubesOfBone, and the
			// mesh is drawn here; bufferSource must then be a MultiBufferSource.BufferSource, or
			// the cast fails.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);

		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Tries capture sampling first, then the shader bone cache, and falls back to GeckoLib's
		// per-cube drawing only if CubeGeometrySupport.renderBone returns false.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}

		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;

		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Default bounds are the baked model's extent scaled uniformly by the spider size; any other
	 * entity gets a zero-filled array of length 3.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (rawEntity instanceof EnormousSpiderHallucinationEntity entity) {
			entity.m_9236_();
			entity.m_20185_();
			entity.m_20186_();
			entity.m_20189_();
			double scale = RandomSpiderSizeProcedure.execute(entity);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}

		return new double[3];
	}

	/**
	 * Runs draw with glowTexture as the active mask and restores the previous mask afterwards,
	 * even on exceptions, so nested glow passes unwind correctly.
	 */
	public void geckoGlowPass(ResourceLocation glowTexture, Runnable draw) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = glowTexture;
			draw.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// In a glow pass, cubes that GlowMaskSupport reports as not visible are skipped; the rest
		// go to CubeGeometrySupport first and to GeckoLib only if it returns false.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;

		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;

		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
