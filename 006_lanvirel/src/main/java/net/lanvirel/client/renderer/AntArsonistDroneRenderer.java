/*
 * Computes world-space frames for the drone's GeckoLib bones and renders the drone through several
 * replaceable drawing paths. geckoRendererBones rebuilds the same pose transforms the normal
 * render uses: scale, seated or sleeping offsets, and applyRotations with the entity's sampled
 * yaw. It runs animations unless an IK pose was already evaluated, then walks the bone tree to
 * record each bone's origin and axes. During drawing, actuallyRender sets the per-draw fields
 * gpuCapture and useShaderBoneCache, and geckoGlowPass sets geckoGlowMask. renderCubesOfBone and
 * renderCube read these fields to sample bones into a mesh, use cached cube geometry, drop cubes
 * hidden by a glow mask, or fall back to GeckoLib drawing.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.AntArsonistDroneEntity;
import net.lanvirel.entity.layer.AntArsonistDroneLayer;
import net.lanvirel.entity.model.AntArsonistDroneModel;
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

public class AntArsonistDroneRenderer extends GeoEntityRenderer<AntArsonistDroneEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only while a draw started by actuallyRender is collecting bone poses into a
	 * selected mesh; renderCubesOfBone then samples instead of drawing.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Texture of the glow pass now running, or null outside geckoGlowPass; while set, mesh capture
	 * and the shader bone cache are both disabled.
	 */
	private ResourceLocation geckoGlowMask;

	public AntArsonistDroneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new AntArsonistDroneModel());
		this.f_114477_ = 0.3F;
		this.addRenderLayer(new AntArsonistDroneLayer(this));
	}

	@Override
	public RenderType getRenderType(AntArsonistDroneEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ reports true, GeckoLib's default render type is kept; otherwise a type is
		// built by RenderType.m_110473_ from this renderer's texture for the entity.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110473_(this.m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, AntArsonistDroneEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float gecko$scale = 2.5f;
		// Scale is reassigned on every pre-render, so both GeckoLib scale fields stay at 2.5
		// whatever changed them before.
		this.scaleHeight = gecko$scale;
		this.scaleWidth = gecko$scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale goes only on the first pass, so a re-render pass does not add it a
		// second time; the default of 1.0 skips the call.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(AntArsonistDroneEntity entityLivingBaseIn) {
		// GeckoLib uses this as the maximum death rotation angle, so 0 leaves the drone upright
		// while dying.
		return 0;
	}

	/**
	 * Returns an empty map for any other entity type; otherwise frames are keyed by bone name plus
	 * GeckoRendererSources.MODEL_FRAME, and any frame that is not finite is left out.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof AntArsonistDroneEntity entity))
			return Map.of();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		float gecko$scale = 2.5f;
		if (!Float.isFinite(gecko$scale))
			return Map.of();
		poseStack.m_85841_(gecko$scale, gecko$scale, gecko$scale);
		// Seated only when riding a vehicle whose shouldRiderSit is true; a seated drone also gets
		// no limb swing below.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float headPitch = headRot - bodyRot;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingentity) {
			bodyRot = Mth.m_14189_(partialTick, livingentity.f_20884_, livingentity.f_20883_);
			// Seated body yaw follows the vehicle but stays within 85 degrees of the head. If the
			// m_14177_ result is 100, it clamps to 85, so bodyRot = headRot - 85. Since 85² >
			// 2500, 17 is added, leaving the head 68 degrees off the body.
			float $_clamped = Mth.m_14036_(Mth.m_14177_(headRot - bodyRot), -85, 85);
			bodyRot = headRot - $_clamped;
			if ($_clamped * $_clamped > 2500.0F) {
				bodyRot += $_clamped * 0.2F;
			}
			headPitch = headRot - bodyRot;
		}

		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				// Shifts the pose along the bed direction by the standing m_20236_ value minus
				// 0.1; with no bed direction the pose is not moved.
				float eyePosOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				poseStack.m_252880_(-bedDirection.m_122429_() * eyePosOffset, 0.0F, -bedDirection.m_122431_() * eyePosOffset);
			}
		}

		this.applyRotations(entity, poseStack, entity.f_19797_ + partialTick, bodyRot, partialTick);
		// Animations are evaluated here only when no IK pose was already produced for this entity,
		// so bones are not posed twice in one frame.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0.0F;
			float limbSwing = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					// Limb swing is tripled when m_6162_ is true, and the swing amount is capped
					// at 1.
					limbSwing *= 3.0F;
				}

				if (limbSwingAmount > 1.0F) {
					limbSwingAmount = 1.0F;
				}
			}

			float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 deltaMovement = entity.m_20184_();
			// Mean of the absolute values of the two horizontal motion components read here, for
			// example (0.1 + 0.3) / 2 = 0.2, compared with GeckoLib's motion threshold.
			float motionThreshold = (float) (Math.abs(deltaMovement.f_82479_) + Math.abs(deltaMovement.f_82481_)) / 2.0F;

			boolean isMoving = motionThreshold >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
			AnimationState<AntArsonistDroneEntity> animationState = new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -headPitch, -pitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
		}

		// Matches the small upward offset GeckoLib's entity renderer applies before drawing bones,
		// so the frames line up with the drawn geometry.
		poseStack.m_252880_(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap();
		// Interpolated entity position; each bone point is offset from it, so frames end up in
		// world space rather than model space.
		Vec3 entityLookup = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));

		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, entityLookup);
		if (modelFrame.finite()) {
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}

		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Limits the walk to requested bones and the hierarchy around them; a null result lets
		// every bone through.
		Set<?> selected = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : model.topLevelBones()) {
			// Stops at 1024 frames so a huge model cannot grow the map without bound.
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, bone, entityLookup, frames, 0, requested, selected);
		}
		return Map.copyOf(frames);
	}

	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 entityLookup,
			Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requested, Set<?> selected) {
		// A depth above 128 or a bone outside the selected hierarchy ends that branch, together
		// with all its children.
		if (frames.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Paired with m_85849_ in finally, so each bone's transforms are undone before its
		// siblings are walked, even if a transform throws.
		poseStack.m_85836_();
		try {
			// Same step order GeckoLib uses when rendering a bone, so the recorded frame matches
			// where its cubes are drawn.
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			// A null requested set records every bone reached; otherwise only named bones are
			// stored, though unnamed ones are still walked for their children.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f pose = poseStack.m_85850_().m_252922_();
				// The origin is the transformed zero point, and each axis is a transformed unit
				// vector minus that origin. The axes therefore carry rotation and scale; with the
				// 2.5 model scale and an unscaled, unrotated bone, axisX is (2.5, 0, 0).
				Vector3f point = pose.transformPosition(new Vector3f());
				Vector3f axisX = pose.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
				Vector3f axisY = pose.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
				Vector3f axisZ = pose.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(entityLookup.m_82520_(point.x, point.y, point.z),
						new Vec3(axisX.x - point.x, axisX.y - point.y, axisX.z - point.z),
						new Vec3(axisY.x - point.x, axisY.y - point.y, axisY.z - point.z),
						new Vec3(axisZ.x - point.x, axisZ.y - point.y, axisZ.z - point.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children, so each child builds on the parent's
			// pose without the parent's pivot shift.
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					break;
				geckoRendererWalk(poseStack, child, entityLookup, frames, depth + 1, requested, selected);
			}
		}
		finally {
			poseStack.m_85849_();
		}
	}

	private float ultimateVisualYaw(AntArsonistDroneEntity entity, float partialTick,
			float $$bodyRot) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, $$bodyRot);

		return yaw;
	}

	@Override
	protected void applyRotations(AntArsonistDroneEntity $$entity, PoseStack $$poseStack, float $$bob,
			float $$bodyRot, float $$partialTicks) {
		// The body yaw passed in is replaced by the entity's sampled visual yaw, so drawing and
		// geckoRendererBones both rotate by the same angle.
		super.applyRotations($$entity, $$poseStack, $$bob, ultimateVisualYaw($$entity, $$partialTicks, $$bodyRot),
				$$partialTicks);
	}

	@Override
	public void actuallyRender(PoseStack stack, AntArsonistDroneEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
			int overlay, float red, float green, float blue, float alpha) {
		// The fields are saved and restored in finally, so a nested draw such as a layer or glow
		// pass gets its own settings and leaves the outer draw's settings intact.
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		net.minecraft.world.entity.Entity previousGround = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// A mesh is captured only on a first pass with a render type and outside a glow pass.
			// The capture's flag records whether the type equals the one built from this texture.
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) {
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (this.gpuCapture != null) {
				// Cubes were only sampled during super.actuallyRender, so the captured mesh is
				// drawn here in one submission; buffers must be a BufferSource for this cast.
				this.gpuCapture.submit(type, (net.minecraft.client.renderer.MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
			}
		}
		finally {
			this.gpuCapture = previousCapture;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(previousGround);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// When CubeGeometrySupport.renderBone returns false, drawing falls through to GeckoLib's
		// per-cube path.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof AntArsonistDroneEntity entity) {
			double scale = 2.5;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// Model bounds are scaled by the same 2.5 used for rendering. Any other entity gets a
			// three-element array of zeros.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		return new double[3];
	}

	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		// Restoring the previous mask lets glow passes nest; the mask is cleared again after the
		// draw even if it throws.
		net.minecraft.resources.ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		}
		finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible in the mask are
		// skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
			return;
		}
		// CubeGeometrySupport.render returning true means it already emitted the cube; otherwise
		// GeckoLib draws it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
