/*
 * Draws a GeckoLib entity at a fixed scale of 7.5 and also reports its animated bone transforms
 * and default bounds to outside callers. geckoRendererBones rebuilds on a fresh PoseStack the pose
 * a draw would use: interpolated yaws, the riding clamp, the sleeping offset, applyRotations, and
 * an animation pass unless an IK pose has already been evaluated. It then walks the bone tree and
 * records each requested bone's world origin and axis vectors. During a draw, actuallyRender may
 * set up a GPU mesh capture, and while it exists renderCubesOfBone samples bones into it instead
 * of emitting vertices. gpuCapture, useShaderBoneCache and geckoGlowMask are per-draw state,
 * restored in finally blocks so nested draws leave the outer values intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.lanvirel.entity.layer.DraconicFlyStalkLayer;
import net.lanvirel.entity.model.DraconicFlyStalkModel;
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

public class DraconicFlyStalkRenderer extends GeoEntityRenderer<DraconicFlyStalkEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender call whose mesh selection succeeded; while set,
	 * renderCubesOfBone emits no vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Non-null only during geckoGlowPass; while set it disables both the GPU capture and the
	 * shader bone cache and filters cubes.
	 */
	private ResourceLocation geckoGlowMask;

	public DraconicFlyStalkRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new DraconicFlyStalkModel());
		this.f_114477_ = 3f;
		addRenderLayer(new DraconicFlyStalkLayer(this));
	}

	@Override
	public RenderType getRenderType(DraconicFlyStalkEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110473_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, DraconicFlyStalkEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The same 7.5 appears in geckoRendererBones and geckoRendererDefaultBounds; changing one
		// alone makes reported frames and bounds disagree with the drawn model.
		float scale = 7.5f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only when isReRender is false and the preview scale differs from 1.
		if (!isReRender && previewScale != 1.0f) poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);

	}

	@Override
	protected float getDeathMaxRotation(DraconicFlyStalkEntity entityLivingBaseIn) {
		// Zero means applyRotations adds no death tilt, so reported bone frames need no death-time
		// term.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types get an empty map rather than an exception.
		if (!(rawEntity instanceof DraconicFlyStalkEntity entity)) return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 7.5f;
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// The head yaw relative to the vehicle body is wrapped and clamped to ±85; past 50
			// degrees (2500 is 50 squared) the body turns a further 20 percent. Example: headYaw
			// 100, vehicle body 0 gives clamped 85 and bodyYaw 15, then 15 + 17 = 32, so
			// netHeadYaw is 68.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				// Shifts the model against the bed direction's x and z steps, scaled by offset.
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// When an IK pose has been evaluated, the bones are left as they are, so the recorded
		// frames reflect that pose rather than a fresh animation pass.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) limbSwing *= 3.0F;
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving requires the mean of the absolute x and z velocity to reach the threshold and
			// a nonzero limb amount. Example: velocity x 0.1 and z 0.04 gives 0.07.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<DraconicFlyStalkEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// This small lift comes after rotations and animation, so every recorded frame, including
		// the model frame, includes it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Bone positions are computed in model space and added to this interpolated world position
		// to give world coordinates.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames with non-finite values are dropped here and in the walk rather than returned.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Limits the walk to the bones in the requested bones' hierarchy; a null selection in the
		// walk means every bone is visited.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (var root : sourceModel.topLevelBones()) {
			// The 1024 cap counts every entry, the model frame included, so large rigs can be cut
			// off partway through.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an unmodifiable map without a defined iteration order, so the
		// insertion order of the LinkedHashMap is not kept for callers.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Depth beyond 128 stops recursion; bones outside the selected set are skipped along with
		// their whole subtree.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
		// The push is paired with the pop in finally, so the shared stack stays balanced even if a
		// child walk throws.
		stack.m_85836_();
		try {
			// The order matters: translate, move to the pivot, rotate and scale, so the frame is
			// recorded at the pivot with the bone's rotation and scale.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Axes are the transformed unit vectors minus the transformed origin, so they
				// carry scale. With only the 7.5 scale and no rotation, x becomes (7.5, 0, 0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing, so children inherit rotation and scale
			// but not the pivot translation.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (var child : bone.getChildBones()) {
				if (result.size() >= 1024) break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, DraconicFlyStalkEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, no glow mask, and
		// Iris entity buffers in use.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null, and the previous value is handed back in finally.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// The second argument records whether type equals the RenderType.m_110473_ built
				// from the entity texture.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submitted after super has walked all bones and filled the capture; buffers must be a
			// BufferSource for this cast to succeed.
			if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Falls back to the parent's vertex path when the cache declines the bone.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-filled array of length 3.
		if (!(raw instanceof DraconicFlyStalkEntity entity)) return new double[3];
		double scale = 7.5;
		var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// Saving and restoring lets nested glow passes hand back the outer mask, including when
		// draw throws.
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
		// Cubes not visible under the current mask are skipped entirely; without a mask every cube
		// proceeds.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// The parent draws the cube only when the geometry helper returns false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
