/*
 * Renders the TormentorT5 entity through GeckoLib, adding tinting, optional scaling, a glow-mask
 * pass and two faster drawing paths. actuallyRender decides per draw whether bones are captured
 * into an AnimatedWorldMesh or drawn through CubeGeometrySupport, and the per-draw fields carry
 * that choice down to renderCubesOfBone and renderCube. geckoRendererBones rebuilds the same pose
 * on a fresh PoseStack outside rendering. It walks the bone tree to return a world-space frame per
 * bone. geckoRendererDefaultBounds returns the baked model's bounds, scaled by the same procedure
 * value.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorT5Entity;
import net.lanvirel.entity.model.TormentorT5Model;
import net.lanvirel.procedures.TinyTormentorProcedure;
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
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class TormentorT5Renderer extends GeoEntityRenderer<TormentorT5Entity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only while an actuallyRender call that chose the mesh path is running; while set,
	 * renderCubesOfBone samples bone poses instead of emitting cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a draw that is not a re-render, has a render type and has no glow mask, and
	 * only when AnimatedWorldMesh reports Iris entity buffers in use.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass; it disables both fast paths and filters cubes in
	 * renderCube.
	 */
	private ResourceLocation geckoGlowMask;

	public TormentorT5Renderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorT5Model());
		this.f_114477_ = 0f; // shadowRadius
	}

	@Override
	public RenderType getRenderType(TormentorT5Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// The top byte of the ARGB tint is alpha, so 0x80FFFFFF gives 0x80 = 128, which is below
		// 0xFF and picks the first factory; an alpha of 0xFF falls through to the second.
		if ((bodyArgb(animatable) >>> 24) < 0xFF)
			return RenderType.m_110473_(m_5478_(animatable));
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorT5Entity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// The procedure's result scales height and width equally; geckoRendererBones and
		// geckoRendererDefaultBounds read the same value so their output matches what is drawn.
		float scale = (float) TinyTormentorProcedure.execute();
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Skipped on re-renders, and a preview scale of exactly 1 leaves the pose untouched.
		if (!isReRender && previewScale != 1.0f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorT5Entity entityLivingBaseIn) {
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Rebuilds the render-time pose on a new PoseStack so bone positions can be read without
		// drawing. Steps run in order: scale, yaw and sleep setup, applyRotations, then animation
		// if needed, then a small lift. This keeps the frames in line with what actuallyRender
		// would place.
		if (rawEntity instanceof TormentorT5Entity entity) {
			BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			var poseStack = new PoseStack();
			entity.m_9236_();
			entity.m_20185_();
			entity.m_20186_();
			entity.m_20189_();
			float heightScale = (float) TinyTormentorProcedure.execute();
			// A NaN or infinite scale would poison every matrix, so no frames are returned at all.
			if (!Float.isFinite(heightScale))
				return Map.of();
			poseStack.m_85841_(heightScale, heightScale, heightScale);
			boolean hasVehicle = entity.m_20159_();
			Entity vehicle = entity.m_20202_();
			boolean sitAny = hasVehicle && vehicle != null && vehicle.shouldRiderSit();
			float interpBodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
			float interpHeadYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
			float interpNetHeadYaw = interpHeadYaw - interpBodyYaw;
			float interpPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			// While seated on a living vehicle, body yaw follows the vehicle, and the head offset
			// is held to plus or minus 85 degrees.
			if (sitAny && vehicle instanceof LivingEntity livingVehicle) {
				interpBodyYaw = Mth.m_14189_(partialTick, livingVehicle.f_20884_, livingVehicle.f_20883_);
				float hy = Mth.m_14177_(interpHeadYaw - interpBodyYaw);
				float hy1 = Mth.m_14036_(hy, -85.0F, 85.0F);
				interpBodyYaw = interpHeadYaw - hy1;
				// Fires once the offset exceeds 50 degrees in either direction. For example, hy1 =
				// 60 gives 3600 > 2500, so body yaw shifts by 12 toward the head.
				if (hy1 * hy1 > 2500.0F)
					interpBodyYaw += hy1 * 0.2F;
				interpNetHeadYaw = interpHeadYaw - interpBodyYaw;
			}
			if (entity.m_20089_() == Pose.SLEEPING) {
				Direction bedDirection = entity.m_21259_();
				if (bedDirection != null) {
					float eyePosOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
					poseStack.m_252880_((float) (-bedDirection.m_122429_() * eyePosOffset), 0.0F, (float) (-bedDirection.m_122431_() * eyePosOffset));
				}
			}
			this.applyRotations(entity, poseStack, entity.f_19797_ + partialTick, interpBodyYaw, partialTick);
			// Animation is evaluated here only when GeckoRendererSources says no IK pose was
			// already evaluated for this entity; otherwise the bones keep their current state.
			if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
				float limbSwingAmount = 0.0F;
				float limbSwing = 0.0F;
				if (!sitAny && entity.m_6084_()) {
					limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
					limbSwing = entity.f_267362_.m_267590_(partialTick);
					if (entity.m_6162_())
						limbSwing *= 3.0F;
					limbSwingAmount = Math.min(1.0F, limbSwingAmount);
				}
				float netHeadYaw = interpNetHeadYaw;
				float headPitch = interpPitch;
				Vec3 velocity = entity.m_20184_();
				// The horizontal speed is the mean of |x| and |z|. Velocity (0.1, 0, 0.05) gives
				// 0.075, which counts as moving only if it meets the threshold and limbSwingAmount
				// is non-zero.
				boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
				var animState = new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, moving);
				animState.setData(DataTickets.TICK, entity.getTick(entity));
				animState.setData(DataTickets.ENTITY, entity);
				animState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(sitAny, entity.m_6162_(), -netHeadYaw, -headPitch));
				this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animState::setData);
				this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animState);
			}
			// The same small upward offset applies to the model frame and to every bone frame.
			poseStack.m_252880_(0.0F, 0.01F, 0.0F);
			Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
			Vec3 entityBase = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
					Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, entityBase);
			if (modelFrame.finite())
				frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			Set<String> requestedNames = GeckoRendererSources.requestedBones(rawEntity);
			Set<GeoBone> activeBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requestedNames, GeoBone::getName, GeoBone::getChildBones);
			for (GeoBone bone : sourceModel.topLevelBones()) {
				// Frames are capped at 1024 entries across all top-level bones; the walk checks
				// the same cap again.
				if (frames.size() >= 1024)
					break;
				geckoRendererWalk(poseStack, bone, entityBase, frames, 0, requestedNames, activeBones);
			}
			// The returned map is an immutable copy, so callers cannot alter it.
			return Map.copyOf(frames);
		}
		return Map.of();
	}

	/**
	 * Depth-first walk of one bone and its children. It returns early past depth 128, at 1024
	 * frames, or when activeBones is given and lacks the bone; a null activeBones means no filter.
	 * A null requestedNames records every visited bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 base, Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requestedNames, Set<?> activeBones) {
		if (frames.size() >= 1024 || depth > 128 || activeBones != null && !activeBones.contains(bone))
			return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requestedNames == null || requestedNames.contains(bone.getName())) {
				Matrix4f pose = stack.m_85850_().m_252922_();
				// Each axis is the transformed unit point minus the transformed origin, so the
				// frame keeps the bone's rotation and scale. The origin is offset by the entity
				// base to give world coordinates.
				Vector3f origin = pose.transformPosition(new Vector3f());
				Vector3f axisX = pose.transformPosition(new Vector3f(1.0f, 0.0f, 0.0f));
				Vector3f axisY = pose.transformPosition(new Vector3f(0.0f, 1.0f, 0.0f));
				Vector3f axisZ = pose.transformPosition(new Vector3f(0.0f, 0.0f, 1.0f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(base.m_82520_(origin.x, origin.y, origin.z), new Vec3(axisX.x - origin.x, axisX.y - origin.y, axisX.z - origin.z),
						new Vec3(axisY.x - origin.x, axisY.y - origin.y, axisY.z - origin.z), new Vec3(axisZ.x - origin.x, axisZ.y - origin.y, axisZ.z - origin.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			// Children must be transformed from the bone's un-pivoted frame, so the pivot offset
			// is undone before recursing.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, base, frames, depth + 1, requestedNames, activeBones);
			}
		} finally {
			// Pops in finally so the caller's stack depth is restored even if a transform or child
			// walk throws.
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorT5Entity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The previous capture, shader flag and ground entity are saved and restored in finally,
		// so a nested draw such as a glow pass or re-render cannot leave its state behind.
		AnimatedWorldMesh.Capture previousCapture = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity previousGroundEntity = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			// The capture must exist before super.actuallyRender, because that call reaches
			// renderCubesOfBone, which reads gpuCapture.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previousCapture;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(previousGroundEntity);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// On the mesh path the bone's current pose is only sampled, and no vertices are written
		// here.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// A true result from CubeGeometrySupport means the bone was fully drawn; false falls back
		// to GeckoLib's per-cube drawing.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof TormentorT5Entity entity) {
			entity.m_9236_();
			entity.m_20185_();
			entity.m_20186_();
			entity.m_20189_();
			double scale = TinyTormentorProcedure.execute();
			var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Any other entity type gets a zero-filled array of three values.
		return new double[3];
	}

	/**
	 * Runs draw with texture as the glow mask and then restores the prior mask, even if draw
	 * throws, so nested passes hand back the outer mask.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible in the mask are
		// skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public static int bodyArgb(TormentorT5Entity entity) {
		// The entity's own tint is combined by EntityTint.multiply with the shared EntityTint.draw
		// value.
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorT5Entity entity) {
		// The entity argument is not read; every entity gets the shared draw value.
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorT5Entity entity, float partialTick, int packedLight) {
		Color original = super.getRenderColor(entity, partialTick, packedLight);
		int tint = bodyArgb(entity);
		// An opaque white tint is treated as no tint, so GeckoLib's color is returned unchanged.
		if (tint == 0xFFFFFFFF)
			return original;
		int result = EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}
}
