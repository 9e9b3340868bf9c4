/*
 * Draws a GeckoLib entity with a uniform visual scale, and computes world-space frames for its
 * bones on a separate PoseStack that repeats the draw's transform. geckoRendererBones builds that
 * transform itself: scale, rider and sleeping offsets, rotations, and an animation update when no
 * IK pose exists. It then walks the bone tree depth-first, recording an origin and three axis
 * vectors per bone. During a draw, three instance fields route each bone: a GPU mesh capture, a
 * shader bone cache, or plain cube vertices. Each field is saved and restored around its scope so
 * nested calls leave it unchanged.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SilverfishSpectreEntity;
import net.lanvirel.entity.model.SilverfishSpectreModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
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
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class SilverfishSpectreRenderer extends GeoEntityRenderer<SilverfishSpectreEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Set only inside actuallyRender for a first-pass draw; while non-null, renderCubesOfBone
	 * samples each bone's matrix into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	/**
	 * True only within a first-pass draw with a non-null type, no glow mask, and
	 * AnimatedWorldMesh.usesIrisEntityBuffers() holding.
	 */
	private boolean useShaderBoneCache;

	/**
	 * Non-null only inside geckoGlowPass; it disables the mesh capture and shader cache and makes
	 * renderCube filter cubes against this texture.
	 */
	private ResourceLocation geckoGlowMask;

	public SilverfishSpectreRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SilverfishSpectreModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(SilverfishSpectreEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, the superclass picks the type; otherwise it is built with
		// m_110458_ from this renderer's texture for the entity.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SilverfishSpectreEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// Writing the same value to both scale fields gives the superclass a uniform scale.
		final float scale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Skipped on re-render passes and when the factor is exactly 1.
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SilverfishSpectreEntity entityLivingBaseIn) {
		// Zero is passed back as the maximum death rotation angle.
		return 0;
	}

	/**
	 * Returns an empty map for other entity types or a non-finite scale. Otherwise the map has the
	 * MODEL_FRAME entry, if finite, plus finite bone frames, with at most 1024 entries in the
	 * result map.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SilverfishSpectreEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel()
				.getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		final float scale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		if (!Float.isFinite(scale))
			return Map.of();
		stack.m_85841_(scale, scale, scale);
		// Sitting needs both a vehicle and that vehicle's shouldRiderSit being true.
		boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle the body follows the vehicle and the head offset is clamped to ±85.
		// Beyond 50 degrees (2500 is 50 squared) the body turns 20% further. Example: head 100,
		// vehicle 0 gives clamped 85, body 15+17=32, net head yaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity with a bed direction is shifted against that direction by its standing
		// eye height minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
			}
		}
		// This call goes through the override below, so the sampled visual yaw applies here as in
		// a draw.
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations run here only when no IK pose was already evaluated; otherwise bones keep
		// their current state.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbAmount = 0;
			// Limb values stay zero when sitting or when m_6084_ is false; m_6162_ triples the
			// swing, and the amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving uses the mean of absolute x and z velocity. Example: velocity (0.1, 0, 0.3)
			// gives 0.2, compared with the threshold, and limbAmount must also be non-zero.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2 >= this.getMotionAnimThreshold(entity)
					&& limbAmount != 0;
			software.bernie.geckolib.core.animation.AnimationState<SilverfishSpectreEntity> state = new software.bernie.geckolib.core.animation.AnimationState(entity, limbSwing,
					limbAmount, partialTick, moving);
			state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// A 0.01 lift after rotations, applied before any frame is read.
		stack.m_252880_(0, 0.01f, 0);
		var result = new LinkedHashMap<String, GeckoRendererBoneFrame>();
		// World origin interpolated from the previous-tick coordinates to the current position;
		// bone offsets are added to it.
		var origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, x), Mth.m_14139_(partialTick, entity.f_19791_, y), Mth.m_14139_(partialTick, entity.f_19792_, z));
		var modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// selected limits which bones are walked; requested limits which walked bones are
		// recorded.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Stops at 1024 entries or below depth 128, and skips bones outside a non-null selected set. A
	 * frame is recorded when requested is null or names the bone.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			Set<?> selected) {
		if (result.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// The push is paired with the pop in finally, so early returns and exceptions leave the
		// caller's stack balanced.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// Axes are the images of the unit vectors minus the transformed origin, so they
				// carry rotation and scale. Under a scale of 2, the x axis has length 2.
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				var frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Children build on the matrix after the pivot offset is undone.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	/**
	 * With geckoAwcActive the vanilla yaw passes through; otherwise the entity supplies a sampled
	 * yaw for this partial tick.
	 */
	private float ultimateVisualYaw(SilverfishSpectreEntity entity, float partialTick, float vanillaYaw) {
		if (entity.geckoAwcActive())
			return vanillaYaw;
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(SilverfishSpectreEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, SilverfishSpectreEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Capture and cache flag are saved here and restored in finally, so a nested draw cannot
		// leak its routing into the outer one.
		var previous = gpuCapture;
		gpuCapture = null;
		var previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null; the returned token must go back to restoreDraw.
		var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// A capture is tried only on first passes with the mesh available, a type, and no glow
			// mask; a null mesh falls back to normal drawing.
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				var texture = m_5478_(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submission follows the superclass traversal, after every bone was sampled; buffers
			// must be a MultiBufferSource.BufferSource or the cast throws.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Capture takes precedence, then the shader cache when renderBone reports it handled the
		// bone, then default cube output.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get three zeros.
		if (!(raw instanceof SilverfishSpectreEntity entity))
			return new double[3];
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		double scale = BloodWormEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model bounds are multiplied uniformly by the same visual scale used for drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The mask holds only while draw runs and the previous value returns even if draw throws, so
	 * passes can nest.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		var before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes GlowMaskSupport reports invisible are dropped; otherwise
		// CubeGeometrySupport may draw the cube before the default path.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
