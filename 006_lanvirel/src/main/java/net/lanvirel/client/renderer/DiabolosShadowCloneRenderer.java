/*
 * Draws a GeckoLib shadow-clone entity at a size taken from ArachnoidShadowScaleProcedure, and
 * also gives other systems per-bone world frames and model bounds. geckoRendererBones builds its
 * own pose stack away from any draw: it scales it, works out the body yaw, shifts it for sleeping
 * and runs rotations and, when needed, animations. It then walks the baked bone tree and records
 * each requested bone's position and axes. actuallyRender, renderCubesOfBone and renderCube share
 * three per-draw fields, and each setter restores the old value in a finally block. geckoGlowPass
 * sets a glow mask around a draw callback, which turns off the GPU and shader paths and filters
 * out cubes.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.lanvirel.entity.layer.DiabolosShadowCloneLayer;
import net.lanvirel.entity.model.DiabolosShadowCloneModel;
import net.lanvirel.procedures.ArachnoidShadowScaleProcedure;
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

public class DiabolosShadowCloneRenderer extends GeoEntityRenderer<DiabolosShadowCloneEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender call that selected a GPU mesh; while set,
	 * renderCubesOfBone samples bones into it instead of drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for first-pass draws that have a render type and no glow mask, while Iris entity
	 * buffers are in use.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Texture set by geckoGlowPass for the length of its draw; while non-null, renderCube skips
	 * cubes not visible in it and both GPU paths stay off.
	 */
	private ResourceLocation geckoGlowMask;

	public DiabolosShadowCloneRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new DiabolosShadowCloneModel());
		this.f_114477_ = 2f;
		this.addRenderLayer(new DiabolosShadowCloneLayer(this));
	}

	@Override
	public RenderType getRenderType(DiabolosShadowCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the parent's type is kept; otherwise the m_110473_ type for the
		// entity's own texture is used, the same type actuallyRender compares against when it
		// builds a Capture.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110473_(this.m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, DiabolosShadowCloneEntity entity, software.bernie.geckolib.cache.object.BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// Written into scaleWidth and scaleHeight before super.preRender so that the parent
		// applies the world-dependent scale.
		float scale = (float) ArachnoidShadowScaleProcedure.execute(world);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass and only when not 1, so a preview scale of 1 leaves the
		// stack as it is.
		if (!isReRender && previewScale != 1.0f) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(DiabolosShadowCloneEntity entityLivingBaseIn) {
		// A maximum of 0 degrees keeps the body from tipping over in the death animation.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// An empty map comes back for other entity types and for a non-finite scale; otherwise the
		// result is an immutable copy.
		if (!(rawEntity instanceof DiabolosShadowCloneEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float visualScale = (float) ArachnoidShadowScaleProcedure.execute(world);
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		// The new PoseStack starts at identity, so every frame is relative to the origin computed
		// below.
		stack.m_85841_(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When seated, body yaw comes from the vehicle and the head offset is wrapped and clamped
		// to ±85. Example: head 100, vehicle 0 gives clamped 85 and body 15; 85² = 7225 > 2500, so
		// body becomes 32 and netHeadYaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingEntity) {
			bodyYaw = Mth.m_14189_(partialTick, livingEntity.f_20884_, livingEntity.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			// A sleeping entity is shifted against the m_21259_ direction by the standing-pose
			// m_20236_ value minus 0.1.
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
			}
		}
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

		// Animations run here only if no IK pose has been evaluated for the entity; otherwise the
		// bones keep their current state.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbSwingAmount = 0;
			// Limb swing stays 0 when seated or when m_6084_ is false; it is tripled when m_6162_
			// is true, and its amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				if (limbSwingAmount > 1f)
					limbSwingAmount = 1f;
			}

			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 motion = entity.m_20184_();
			// Moving means the mean absolute horizontal speed reaches the threshold, e.g. x 0.02
			// and z 0.01 give 0.015, and the swing amount is non-zero.
			boolean isMoving = (float) (Math.abs(motion.f_82479_) + Math.abs(motion.f_82481_)) / 2 >= getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<DiabolosShadowCloneEntity> state = new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			long instanceId = getInstanceId(entity);

			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, instanceId, state::setData);
			this.getGeoModel().handleAnimations(entity, instanceId, state);
		}
		// This 0.01 lift comes after the animations and before any bone is read, so every recorded
		// frame includes it.
		stack.m_252880_(0, 0.01f, 0);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolates from f_19790_..f_19792_ toward the current position by partialTick; bone
		// positions are added to this.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, x), Mth.m_14139_(partialTick, entity.f_19791_, y), Mth.m_14139_(partialTick, entity.f_19792_, z));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames that fail finite() are dropped, not stored.
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// selected limits the walk to part of the hierarchy; a null selected or requested set
		// means no limit for that check in the walk.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-entry cap is checked before each root, each child and at walk entry.
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Depth beyond 128, a full map or a bone outside selected stops the branch before anything
		// is pushed.
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone))) {
			return;
		}
		// The push here is paired with the pop in finally, so the caller's stack is unchanged even
		// if a transform throws.
		stack.m_85836_();
		try {
			// Translate, pivot, rotate, then scale; the frame is read after all four.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// Position is the image of the local origin; each axis is the image of a unit
				// vector minus that position, so it carries rotation and scale. For example, a
				// uniform scale of 2 with no rotation gives an x axis of (2,0,0).
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Children start from the bone's origin, not its pivot, but keep its rotation and
			// scale.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					break;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, DiabolosShadowCloneEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The outer state is saved and cleared, so nested or re-render calls start without it and
		// the outer values come back in finally.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; the returned value is handed back to restoreDraw afterwards.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				// select may return null, and then the draw falls back to normal cube rendering.
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) {
					// The flag is true only when the render type equals the m_110473_ type for the
					// texture.
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submitted after super has visited every bone. buffers must be a
			// MultiBufferSource.BufferSource here, or the cast throws.
			if (gpuCapture != null) {
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
			}
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// GPU sampling replaces drawing. Next, the shader cache is used when renderBone reports it
		// drew the bone; otherwise the default drawing runs.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
		} else if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		} else {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (rawEntity instanceof DiabolosShadowCloneEntity entity) {
			Level world = entity.m_9236_();
			double x = entity.m_20185_();
			double y = entity.m_20186_();
			double z = entity.m_20189_();
			double scale = ArachnoidShadowScaleProcedure.execute(world);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Other entity types get a zero-filled three-element array.
		return new double[3];
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports as not visible in the mask are
		// not drawn.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		// A true result means CubeGeometrySupport drew the cube itself; otherwise the parent draws
		// it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
