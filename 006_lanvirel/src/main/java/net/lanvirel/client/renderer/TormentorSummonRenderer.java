/*
 * Draws the summon entity through GeckoLib, sizing it with TormentorSummonScaleProcedure and
 * tinting it with an ARGB value built from EntityTint. Besides drawing, it answers two outside
 * queries: per-bone world frames and default model bounds. Both repeat the same scale, and the
 * frames also repeat the rotations and animations, on a fresh PoseStack. During actuallyRender,
 * per-call fields decide whether each bone is sampled into an AnimatedWorldMesh capture, drawn
 * through a shader bone cache, or drawn cube by cube. Those fields are restored in finally blocks,
 * so nested passes see the outer values again. geckoGlowPass sets a mask texture only for the
 * length of a draw callback.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorSummonEntity;
import net.lanvirel.entity.layer.TormentorSummonLayer;
import net.lanvirel.entity.model.TormentorSummonModel;
import net.lanvirel.procedures.TormentorSummonScaleProcedure;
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

public class TormentorSummonRenderer extends GeoEntityRenderer<TormentorSummonEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender when a mesh was selected. While it is set, renderCubesOfBone
	 * samples bones into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Recomputed on each actuallyRender call. When true, renderCubesOfBone first offers the bone
	 * to CubeGeometrySupport.renderBone.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass. It turns off both the capture and the shader-cache
	 * paths, and it filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;

	public TormentorSummonRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorSummonModel());
		f_114477_ = 0;
		addRenderLayer(new TormentorSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(TormentorSummonEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ returns true, the tint-based choice is skipped and GeckoLib's default
		// render type is used.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// The unsigned shift isolates the alpha byte. For example, a tint of 0x80FFFFFF gives 0x80
		// < 0xFF and picks m_110473_, while any fully opaque tint picks m_110458_.
		return bodyArgb(animatable) >>> 24 < 0xFF
				? RenderType.m_110473_(m_5478_(animatable))
				: RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorSummonEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// Routing the same scale through scaleWidth and scaleHeight keeps the drawn size in step
		// with the bone frames and bounds computed below.
		float s = (float)TormentorSummonScaleProcedure.execute(entity);
		this.scaleHeight = s;
		this.scaleWidth = s;
		float preview = entity.geckoPreviewScale();
		// The preview factor is applied to the stack before GeckoLib's preRender, only on a first
		// pass and only when it differs from 1.
		if (!isReRender && preview != 1.0F) {
			poseStack.m_85841_(preview, preview, preview);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorSummonEntity entityLivingBaseIn) {
		// Returning 0 gives the death tilt in applyRotations a zero-degree limit.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorSummonEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float)TormentorSummonScaleProcedure.execute(entity);
		// A NaN or infinite scale gives no frames at all, instead of frames built from an unusable
		// matrix.
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, the body yaw follows the vehicle. The head offset is
		// clamped to ±85, and past 50 (2500 is 50²) the body turns a further 20% of that offset.
		// Example: a difference of 100 clamps to 85, so body is 15, then 15 + 17 = 32, giving a
		// net head yaw of 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// A sleeper is shifted against the bed direction's x and z by m_20236_(STANDING)
				// minus 0.1.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		// Age is the tick count plus partialTick. This goes through the override below, so the
		// sampled ultimate yaw applies here as well.
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Only when no IK pose has already been evaluated does this build an AnimationState and
		// run the model's animation handlers, so the bones carry current transforms.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3.0F;
				}
				if (limbAmount > 1.0F) {
					limbAmount = 1.0F;
				}
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// The speed test averages |x| and |z| velocity. For example, 0.02 and 0 give 0.01,
			// which is compared to the threshold, and a zero limb amount always counts as not
			// moving.
			boolean moving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<TormentorSummonEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// This small upward lift is part of the stack before any frame is read, so every recorded
		// position includes it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The world origin is interpolated between the previous and current positions, and each
		// bone's local position is added to it.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// A non-null selection limits the walk to those bones. The 1024 cap stops adding roots
		// once the map is full.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an unmodifiable map with unspecified iteration order, so the
		// LinkedHashMap insertion order is not kept.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// The walk stops at 1024 entries, past depth 128, or at bones outside a non-null
		// selection.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Popping in finally keeps the stack balanced even if a transform throws, so each sibling
		// starts from its parent's matrix.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null request set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Mapping the origin and the three unit points, then subtracting p, gives axis
				// vectors that carry the bone's scale and rotation. Under a scale of 2, the x axis
				// has length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing, so children build on the bone's matrix
			// without its pivot translation.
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
	private float ultimateVisualYaw(TormentorSummonEntity e, float partialTick, float vanillaYaw) {
		// The entity samples its own visual yaw, with the vanilla yaw supplied as input.
		float yaw = e.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(TormentorSummonEntity ent, PoseStack mat, float age, float rotYaw, float partialTick) {
		// Both normal drawing and geckoRendererBones go through this override.
		super.applyRotations(ent, mat, age, ultimateVisualYaw(ent, partialTick, rotYaw), partialTick);
	}
	@Override
	public void actuallyRender(PoseStack poseStack, TormentorSummonEntity animatable, BakedGeoModel model, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		var previousCapture = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader cache is used only on a first pass with a render type and no glow mask, and
		// only when Iris entity buffers are in use.
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders hand null to the ground support. The returned entity is restored in finally.
		Entity groundBox = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation current = m_5478_(animatable);
				var mesh = AnimatedWorldMesh.select(model, animatable, renderType, current, bufferSource, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(current));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submission waits until the super draw has sampled every bone into the capture.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource)bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			// Restoring the saved values lets an enclosing draw continue with its own capture and
			// cache choice.
			gpuCapture = previousCapture;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(groundBox);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			// With a capture active, bones are only sampled and none of their cubes are emitted
			// here.
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// A false result from renderBone falls through to GeckoLib's per-cube drawing.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get zero bounds.
		if (!(raw instanceof TormentorSummonEntity entity))
			return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double s = TormentorSummonScaleProcedure.execute(entity);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The single scale value is applied equally to all three axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), s, s, s);
	}
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// Saving the previous mask and restoring it in finally lets nested glow passes unwind
		// correctly, even if draw throws.
		ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Cubes that GlowMaskSupport reports as not visible under the mask are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport drew the cube, so GeckoLib's path is skipped.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public static int bodyArgb(TormentorSummonEntity entity) {
		// The body colour is the entity's tint multiplied by the shared draw tint. glowArgb below
		// ignores the entity and returns the draw tint alone.
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorSummonEntity entity) {
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorSummonEntity entity, float partial, int light) {
		Color original = super.getRenderColor(entity, partial, light);
		int tint = bodyArgb(entity);
		// Opaque white leaves GeckoLib's colour untouched. Any other tint is multiplied into it.
		if (tint == 0xFFFFFFFF)
			return original;
		int result = EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}
}
