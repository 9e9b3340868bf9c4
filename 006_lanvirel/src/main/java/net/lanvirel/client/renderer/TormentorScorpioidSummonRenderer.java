/*
 * Draws the summoned scorpioid with GeckoLib at a fixed scale of 5, and also serves its bone world
 * frames and default bounds to other code. geckoRendererBones rebuilds the render transform on a
 * fresh pose stack: scale, sitting and yaw handling, sleep offset and rotations. It then runs the
 * animations unless an evaluated IK pose exists, and walks the bone tree into a name-to-frame map.
 * During drawing, actuallyRender and geckoGlowPass set per-draw fields and restore them in finally
 * blocks. renderCubesOfBone and renderCube read those fields to send cubes to a captured GPU mesh,
 * the shader bone cache or a glow-mask filter.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.lanvirel.entity.layer.TormentorScorpioidSummonLayer;
import net.lanvirel.entity.model.TormentorScorpioidSummonModel;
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

public class TormentorScorpioidSummonRenderer extends GeoEntityRenderer<TormentorScorpioidSummonEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender, when a mesh was selected; while set, bones are sampled
	 * into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Chosen per actuallyRender call and restored afterwards, so a nested or re-render pass sees
	 * its own value.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw; it turns off both GPU capture and the
	 * shader bone cache.
	 */
	private ResourceLocation geckoGlowMask;
	public TormentorScorpioidSummonRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorScorpioidSummonModel());
		this.f_114477_ = 2f;
		this.addRenderLayer(new TormentorScorpioidSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(TormentorScorpioidSummonEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the inherited GeckoLib render type is kept; otherwise the texture
		// goes through RenderType.m_110473_, the same type actuallyRender compares against.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorScorpioidSummonEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// Keep this 5 in step with the scale used by geckoRendererBones and
		// geckoRendererDefaultBounds, or the reported frames and bounds drift from the drawn
		// model.
		float entityScale = 5f;
		this.scaleHeight = entityScale;
		this.scaleWidth = entityScale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass so layer re-renders don't compound it; a scale of exactly
		// 1 skips the extra matrix.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorScorpioidSummonEntity entityLivingBaseIn) {
		// A zero maximum means the inherited death handling tips the model by zero degrees.
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type gets an empty map.
		if (!(rawEntity instanceof TormentorScorpioidSummonEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 5.0F;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float netHeadYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		// Head yaw relative to the body, both interpolated by partialTick.
		float netHeadDegrees = netHeadYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Example: head yaw 120 and vehicle body yaw 0 clamp to 85, so bodyYaw becomes 35;
			// since 85² exceeds 2500 it gains 17 more, giving 52 and a relative head angle of 68.
			float clampedYaw = Mth.m_14036_(Mth.m_14177_(netHeadYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = netHeadYaw - clampedYaw;
			if (clampedYaw * clampedYaw > 2500.0F)
				bodyYaw += clampedYaw * 0.2F;
			netHeadDegrees = netHeadYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float eye = entity.m_20236_(Pose.STANDING) - 0.1F;
				// Shifts the model against the bed direction's two horizontal step values, scaled
				// by standing eye height minus 0.1.
				stack.m_252880_(-bed.m_122429_() * eye, 0.0F, -bed.m_122431_() * eye);
			}
		}
		// Goes through the override below, so the entity's ultimate visual yaw replaces bodyYaw
		// here as in drawing.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// An already evaluated IK pose is left untouched; otherwise animations run now so the
		// bones hold this tick's pose.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float walkSpeed = 0.0F;
			float walkPosition = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				walkSpeed = entity.f_267362_.m_267711_(partialTick);
				walkPosition = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					walkPosition *= 3.0F;
				walkSpeed = Math.min(1.0F, walkSpeed);
			}
			float xRot = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of two absolute velocity components reaches the threshold and
			// walkSpeed is non-zero; for example, components 0.03 and 0.01 average to 0.02.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2 >= this.getMotionAnimThreshold(entity) && walkSpeed != 0.0F;
			AnimationState<TormentorScorpioidSummonEntity> state = new AnimationState<>(entity, walkPosition, walkSpeed, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Angles are negated before they reach the model data.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadDegrees, -xRot));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// This 0.01 lift is applied after the rotations, so it offsets every recorded frame.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position; bone positions from the stack are added to it.
		Vec3 origin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Only bones in this set are visited; the walk treats a null set as no filter.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested,
				bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// At most 1024 entries in total, counting the model frame.
			if (result.size() >= 1024)
				break;
			TormentorScorpioidSummonRenderer.geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an unmodifiable map.
		return Map.copyOf(result);
	}

	// Walks the bone tree, recording world-space frames of the requested bones
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Stops at the entry cap, beyond depth 128, or at a bone outside a non-null selection; a
		// null requested set records every visited bone.
		if (result.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// Paired with the pop in finally, so the shared stack stays balanced even if a transform
		// throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Axes are the transformed unit points minus the transformed origin, so they carry
				// scale; with the model scaled by 5, each axis has length 5 before bone scaling.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before the children are visited, so they build on this
			// bone's transform without it.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				TormentorScorpioidSummonRenderer.geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	private float ultimateVisualYaw(TormentorScorpioidSummonEntity entity, float partialTick, float vanillaYaw) {
		float visualYaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return visualYaw;
	}

	@Override
	protected void applyRotations(TormentorScorpioidSummonEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		// Every yaw passed to GeckoLib's rotation goes through the entity's visual yaw sampling
		// first.
		super.applyRotations(entity, poseStack, ageInTicks, this.ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorScorpioidSummonEntity entity, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderBoneCache = this.useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, with no glow mask
		// active, and when AnimatedWorldMesh.usesIrisEntityBuffers returns true.
		this.useShaderBoneCache = !isReRender && renderType != null && this.geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; the value returned here is handed back to restoreDraw in finally.
		Entity groundMount = AnimationGroundSupport.enterDraw(isReRender ? null : entity);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, entity, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submitted only after the inherited render, because that pass is what calls sample
			// for each bone.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previousCapture;
			this.useShaderBoneCache = previousShaderBoneCache;
			AnimationGroundSupport.restoreDraw(groundMount);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// While a capture is active, no vertices are written here; only the bone pose is recorded.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
			return;
		}
		// Falls through to GeckoLib only when the cache is off or CubeGeometrySupport.renderBone
		// returns false.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(
				bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof TormentorScorpioidSummonEntity entity))
			return new double[3];
		double scale = 5;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(
				ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			// The mask stays set only for this draw and is restored even if it throws, so later
			// draws are unfiltered.
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// With a glow mask set, cubes that GlowMaskSupport reports as not visible for that texture
		// are skipped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// The inherited cube render runs only when CubeGeometrySupport.render returns false.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
