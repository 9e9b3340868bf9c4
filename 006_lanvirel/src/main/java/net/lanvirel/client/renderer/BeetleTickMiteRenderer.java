/*
 * Renders a GeckoLib entity at a fixed 0.3 scale and also builds world-space frames for its bones
 * without drawing anything. geckoRendererBones replays the render transform on a fresh PoseStack
 * and evaluates animation unless an IK pose already exists. It then walks the baked bone tree into
 * named frames. During a real draw, actuallyRender may route bones into an AnimatedWorldMesh
 * capture or a shader bone cache instead of emitting vertices. geckoGlowPass sets a texture mask
 * that filters cubes and turns both of those paths off. The three instance fields are per-draw
 * state, saved and restored in finally blocks so nested or re-render calls leave the outer values
 * intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.lanvirel.entity.BeetleTickMiteEntity;
import net.lanvirel.entity.model.BeetleTickMiteModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class BeetleTickMiteRenderer extends GeoEntityRenderer<BeetleTickMiteEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while it is set,
	 * renderCubesOfBone samples each bone into it instead of drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Recomputed on each actuallyRender call and restored afterwards, so a re-render pass never
	 * inherits the outer pass's value.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only for the duration of geckoGlowPass; it hides cubes that GlowMaskSupport rejects
	 * and disables both GPU routes.
	 */
	private ResourceLocation geckoGlowMask;
	public BeetleTickMiteRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new BeetleTickMiteModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(BeetleTickMiteEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// The texture argument is ignored here; the render type is built from m_5478_ for this
		// entity instead.
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, BeetleTickMiteEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
	                      boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The same 0.3 is hard-coded in geckoRendererBones and geckoRendererDefaultBounds, so
		// changing it in one place makes the frames or bounds disagree with what is drawn.
		float scale = 0.3f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Skipped on re-render passes and when the scale is exactly 1, so an ordinary draw leaves
		// the stack untouched.
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Returns an empty map for any other entity type; otherwise it applies the scale, then the
	 * sitting and sleeping adjustments, then applyRotations and animation, and finally the bone
	 * walk.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof BeetleTickMiteEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 0.3f;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		// Sitting needs m_20159_, a non-null m_20202_, and that object's shouldRiderSit.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Example: headYaw 100 with vehicle body 0 clamps to 85, giving bodyYaw 15. Since 85²
			// = 7225 exceeds 2500 (|clamped| over 50), bodyYaw becomes 15 + 17 = 32 and netHeadYaw
			// becomes 68.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1f;
				// Shifts against the bed direction's first and third components by the m_20236_
				// STANDING value minus 0.1.
				stack.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// When an IK pose was already evaluated, animation is not rerun, and the walk reads bones
		// as they already stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbAmount = 0f;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0f;
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			var velocity = entity.m_20184_();
			// Requires the mean of the absolute first and third velocity components to reach the
			// threshold and a non-zero limbAmount, so a sitting entity, whose limbAmount stays 0,
			// is never moving.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0f >= getMotionAnimThreshold(entity) && limbAmount != 0f;
			var state = new software.bernie.geckolib.core.animation.AnimationState<BeetleTickMiteEntity>(
					entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(software.bernie.geckolib.constant.DataTickets.TICK, entity.getTick(entity));
			state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY, entity);
			state.setData(software.bernie.geckolib.constant.DataTickets.ENTITY_MODEL_DATA,
					new software.bernie.geckolib.model.data.EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// A 0.01 lift applied after rotation, so it shifts the model frame and every bone frame
		// alike.
		stack.m_252880_(0.0f, 0.01f, 0.0f);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// Interpolated entity position; bone positions below are added to it, while their axis
		// vectors stay relative.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		// Entries that are not finite are dropped here and in the walk rather than stored.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Limits the walk to the part of the tree that holds requested bones; a null set lets
		// every bone through.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Caps the map at 1024 entries across all roots.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an unmodifiable map with unspecified iteration order, so the
		// LinkedHashMap's insertion order does not reach callers.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		// Depth above 128 also stops descent, bounding recursion on deep or malformed trees.
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// The pop in finally keeps the stack balanced even if a step throws, so each sibling
		// starts from its parent's transform.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null request set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				org.joml.Matrix4f m = stack.m_85850_().m_252922_();
				// Axes are images of the unit vectors minus the image of the origin, so they
				// include scale; with only the 0.3 scale applied, x becomes (0.3, 0, 0).
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1f, 0f, 0f));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0f, 1f, 0f));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0f, 0f, 1f));
				var frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursion, so children build on the bone's
			// transform without its pivot shift.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, BeetleTickMiteEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
			int light, int overlay, float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader cache is used only on a first pass with a render type, outside a glow pass,
		// and when usesIrisEntityBuffers is true.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null, and the returned handle is restored in finally whatever
		// happens.
		var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				var texture = this.m_5478_(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture,
						buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh,
							type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender,
					partial, light, overlay, red, green, blue, alpha);
			// The superclass walk has sampled every bone by this point, so the capture is
			// submitted once; buffers must be a BufferSource for the cast.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay,
						red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light,
			int overlay, float red, float green, float blue, float alpha) {
		// Precedence is capture first, then the shader cache when renderBone returns true, then
		// default drawing.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light,
				overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-filled array of length three.
		if (!(raw instanceof BeetleTickMiteEntity entity))
			return new double[3];
		double scale = 0.3;
		var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}
	/**
	 * Any earlier mask is restored even if draw throws, so nested glow passes unwind correctly.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light,
			int overlay, float red, float green, float blue, float alpha) {
		// Masked-out cubes are skipped; for the rest, CubeGeometrySupport may handle the cube
		// before the default renderer does.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
