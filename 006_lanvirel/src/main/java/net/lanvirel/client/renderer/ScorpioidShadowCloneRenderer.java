/*
 * Renders the shadow-clone entity through GeckoLib and also gives other code the world-space
 * frames of its bones and its scaled model bounds. geckoRendererBones rebuilds the renderer's pose
 * path off-screen (visual scale, rotations, an optional animation pass) and walks the bone tree,
 * storing an origin and three axis vectors for each requested bone. actuallyRender sets per-draw
 * state (a GPU mesh capture, a shader bone-cache flag and a ground-support context) that
 * renderCubesOfBone reads, then restores the earlier values. geckoGlowPass sets a mask texture for
 * the length of one draw; renderCube uses it to filter cubes, and while it is set actuallyRender
 * starts neither the capture nor the shader-cache path.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ScorpioidShadowCloneEntity;
import net.lanvirel.entity.model.ScorpioidShadowCloneModel;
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

public class ScorpioidShadowCloneRenderer extends GeoEntityRenderer<ScorpioidShadowCloneEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside a first-pass actuallyRender that found a mesh; while set,
	 * renderCubesOfBone samples bone poses into it instead of writing vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only inside actuallyRender on a first pass with a render type, no glow mask and the
	 * Iris entity-buffer check passing; lets renderCubesOfBone try CubeGeometrySupport.renderBone
	 * first.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw.
	 */
	private ResourceLocation geckoGlowMask;

	public ScorpioidShadowCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScorpioidShadowCloneModel());
		this.f_114477_ = 2f;
	}

	@Override
	public RenderType getRenderType(ScorpioidShadowCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110473_(this.m_5478_(animatable));
		}
	}

	/**
	 * The world-level visual scale is read on every frame, so size changes take effect at once;
	 * the preview scale is applied only on the first pass and is skipped at exactly 1.0.
	 */
	@Override
	public void preRender(PoseStack poseStack, ScorpioidShadowCloneEntity entity, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float scale = (float) (MothShadowCloneEntityVisualScaleProcedure.execute(world));
		scaleHeight = scale;
		scaleWidth = scale;
		float preview = entity.geckoPreviewScale();
		if (!isReRender && preview != 1.0f) {
			poseStack.m_85841_(preview, preview, preview);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Zero means the death animation adds no tipping rotation.
	 */
	@Override
	protected float getDeathMaxRotation(ScorpioidShadowCloneEntity entityLivingBaseIn) {
		return 0f;
	}

	/**
	 * Returns an empty map for other entity types or a non-finite visual scale. The fresh
	 * PoseStack starts at the entity origin, so each bone frame is an offset added to the
	 * interpolated entity position.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof ScorpioidShadowCloneEntity entity)) return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float visualScale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world);
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
		float yawOffset = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - yawOffset;
		// While riding a living entity, body yaw comes from the vehicle and the head offset is
		// clamped to ±85°; beyond 50° (2500 = 50²) the body turns 20% toward the head. Example:
		// headYaw 70, vehicle yaw 0 gives clamped 70, yawOffset 14, netHeadYaw 56.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity parent) {
			yawOffset = Mth.m_14189_(partialTick, parent.f_20884_, parent.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - yawOffset), -85.0F, 85.0F);
			yawOffset = headYaw - clamped;
			if (clamped * clamped > 2500.0F) yawOffset += clamped * 0.2F;
			netHeadYaw = headYaw - yawOffset;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedOrientation = entity.m_21259_();
			if (bedOrientation != null) {
				// A sleeping entity is shifted against the bed direction by its standing eye
				// height minus 0.1.
				float eyePos = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bedOrientation.m_122429_() * eyePos, 0.0F, -bedOrientation.m_122431_() * eyePos);
			}
		}
		float ticks = entity.f_19797_ + partialTick;
		applyRotations(entity, stack, ticks, yawOffset, partialTick);
		// Animations are only advanced here when no IK pose has already been evaluated for this
		// entity, so an evaluated pose is read as it stands.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0.0F;
			float limbSwing = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				// Swing is tripled when m_6162_ is true, and the swing amount is capped at 1.
				if (entity.m_6162_()) {
					limbSwing *= 3.0F;
				}
				if (limbSwingAmount > 1.0F) {
					limbSwingAmount = 1.0F;
				}
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of |vx| and |vz| reaches the threshold and the swing amount is
			// nonzero; vx 0.02, vz 0 gives 0.01.
			boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
			AnimationState<ScorpioidShadowCloneEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationState::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationState);
		}
		// Applied after scale and rotations, so the lift is 0.01 times the visual scale along the
		// rotated up axis.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolates from the previous-tick coordinates to the current ones by partialTick.
		Vec3 entityPos = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, x), Mth.m_14139_(partialTick, entity.f_19791_, y), Mth.m_14139_(partialTick, entity.f_19792_, z));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, entityPos);
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// A null selection means no filtering; recording still checks the requested names
		// separately.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries, checked before each top-level bone and each child.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, bone, entityPos, result, 0, requested, selected);
		}
		// Returned as an unmodifiable copy.
		return Map.copyOf(result);
	}

	/**
	 * Recursion stops past depth 128. The push/pop pair sits in try/finally so the shared stack
	 * stays balanced even if a transform throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 entityPos, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// Sampled before translating away from the pivot, so the origin is the bone's
				// pivot. Axes are transformed unit vectors minus the origin, so they carry
				// rotation and scale: a scale of 2 gives axis length 2.
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						entityPos.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Non-finite frames are dropped instead of stored.
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			// Children recurse inside this bone's pushed pose and inherit its transform.
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, entityPos, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, ScorpioidShadowCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer buffer,
			boolean reRender, float partial, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// The earlier capture and flag are kept and restored in finally, so nested draws do not
		// leak state; the capture is cleared first so a re-render never samples into an outer one.
		AnimatedWorldMesh.Capture previousCapture = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; whatever enterDraw returns is handed back to restoreDraw.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// The second argument records whether the type equals the m_110473_ type for this
				// texture.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, buffer, reRender, partial, light, overlay, red, green, blue, alpha);
			// The parent render calls renderCubesOfBone, which fills the capture; only after that
			// is it submitted.
			if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previousCapture;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer buffer, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// With a capture active, bones are sampled and write no vertices here.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Falls back to the parent when the cache is off or renderBone returns false.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, buffer, light, overlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(stack, bone, buffer, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zeroed three-element array; otherwise the model bounds are
		// scaled uniformly by the visual scale.
		if (!(raw instanceof ScorpioidShadowCloneEntity entity)) return new double[3];
		Level world = entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = MothShadowCloneEntityVisualScaleProcedure.execute(world);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The previous mask is restored afterwards, so passes can nest; the mask is active only during
	 * draw.run.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer buffer, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// During a glow pass, cubes not visible under the mask are skipped; otherwise
		// CubeGeometrySupport is tried before the parent renderer.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		if (CubeGeometrySupport.render(cube, stack, buffer, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, buffer, light, overlay, red, green, blue, alpha);
	}
}
