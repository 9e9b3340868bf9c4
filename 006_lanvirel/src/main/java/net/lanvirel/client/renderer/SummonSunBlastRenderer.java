/*
 * Draws the summon sun blast entity through GeckoLib and also gives other renderer code
 * world-space bone frames and default bounds for it. A normal draw runs preRender, which sets the
 * scale, and then actuallyRender. For each bone, renderCubesOfBone sends the cubes to a GPU mesh
 * capture, to the shader bone cache or to the default cube path. geckoRendererBones rebuilds the
 * pose on a fresh PoseStack, runs the animations unless an IK pose was already evaluated, and
 * walks the bone tree to collect frames keyed by bone name. gpuCapture, useShaderBoneCache and
 * geckoGlowMask hold per-draw state; each is saved and restored in try/finally so that nested
 * draws get their old values back.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.SummonSunBlastEntity;
import net.lanvirel.entity.model.SummonSunBlastModel;
import net.lanvirel.procedures.SummonSunBlastEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class SummonSunBlastRenderer extends GeoEntityRenderer<SummonSunBlastEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside an actuallyRender call that selected a mesh; while it is set, bones are
	 * sampled into it instead of being drawn as vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Set only inside geckoGlowPass. It turns off GPU capture and the shader bone cache, and
	 * renderCube skips cubes that GlowMaskSupport reports as not visible for this mask.
	 */
	private ResourceLocation geckoGlowMask;

	public SummonSunBlastRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SummonSunBlastModel());
		this.f_114477_ = 0.0F;
	}

	@Override
	public RenderType getRenderType(SummonSunBlastEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the GeckoLib default is used; otherwise the RenderType is built
		// from the texture returned by m_5478_, not from the texture argument.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SummonSunBlastEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// The superclass preRender reads scaleHeight and scaleWidth, so both are set to the same
		// procedure scale before it is called.
		float scale = (float) SummonSunBlastEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Only the first pass applies the preview scale, and an exact 1.0 skips it; re-render
		// passes leave the stack alone.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay,
				red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SummonSunBlastEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float visualScale = (float) SummonSunBlastEntityVisualScaleProcedure.execute(entity);
		// A NaN or infinite scale would make every frame non-finite, so an empty map is returned
		// instead.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		// The seated yaw handling follows GeckoLib's own entity render, so the frames match what
		// is drawn.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null
				&& entity.m_20202_().shouldRiderSit();
		float bodyYaw = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = net.minecraft.util.Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity livingentity) {
			bodyYaw = net.minecraft.util.Mth.m_14189_(partialTick, livingentity.f_20884_, livingentity.f_20883_);
			// Example: head yaw 100 and vehicle body yaw 0 wrap to 100, which clamps to 85, so
			// bodyYaw is 15. 85² = 7225 is above 2500, so bodyYaw gains 17 and becomes 32, and
			// netHeadYaw is 68.
			float clampedYaw = net.minecraft.util.Mth.m_14036_(net.minecraft.util.Mth.m_14177_(headYaw - bodyYaw),
					-85.0F, 85.0F);
			bodyYaw = headYaw - clampedYaw;
			if (clampedYaw * clampedYaw > 2500.0F)
				bodyYaw += clampedYaw * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity with a bed direction is shifted against that direction by its standing
		// eye height minus 0.1.
		if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float eyeHeight = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1F;
				stack.m_252880_(-bedDirection.m_122429_() * eyeHeight, 0.0F, -bedDirection.m_122431_() * eyeHeight);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// If an IK pose was already evaluated, the animations are not run again and the bones keep
		// that pose.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbSwingAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				// limbSwing is tripled when m_6162_ holds, and the swing amount is capped at 1.
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				if (limbSwingAmount > 1.0F)
					limbSwingAmount = 1.0F;
			}
			float headPitch = net.minecraft.util.Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
			// Example: horizontal velocity (0.03, -0.01) gives (0.03 + 0.01) / 2 = 0.02, which is
			// compared with the threshold. A zero swing amount always means not moving.
			boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(
					entity) && limbSwingAmount != 0;
			AnimationState<SummonSunBlastEntity> animState = new AnimationState(entity, limbSwing, limbSwingAmount,
					partialTick, isMoving);
			animState.setData(DataTickets.TICK, entity.getTick(entity));
			animState.setData(DataTickets.ENTITY, entity);
			// Yaw and pitch are passed negated, as GeckoLib's entity renderer does.
			animState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(),
					-netHeadYaw, -headPitch));
			// The extra state data must be added before handleAnimations, because the controllers
			// read it during that call.
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animState::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), animState);
		}
		// A small 0.01 lift is applied to every frame below.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frame positions are offsets added to this origin, which is interpolated between the
		// previous and current positions.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		// The whole-model frame is kept only if finite and is stored under the MODEL_FRAME key.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		// requested limits which bones get frames, and selected limits which subtrees are visited;
		// the walk treats null for either as no filter.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<software.bernie.geckolib.cache.object.GeoBone> selected = GeckoRendererSources
				.selectedHierarchy(sourceModel.topLevelBones(), requested, software.bernie.geckolib.cache.object.GeoBone::getName,
						software.bernie.geckolib.cache.object.GeoBone::getChildBones);
		for (software.bernie.geckolib.cache.object.GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-entry cap counts the model frame too.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone,
			net.minecraft.world.phys.Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth,
			java.util.Set<String> requested, java.util.Set<?> selected) {
		// Returning here also skips all descendants. Recursion stops past depth 128 or once 1024
		// entries exist.
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone)) {
			return;
		}
		// The push is paired with the pop in finally, so the shared stack stays balanced even if a
		// transform throws.
		stack.m_85836_();
		try {
			// The transform order matches GeckoLib's bone rendering, so the frames line up with
			// the drawn cubes.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// The axes are transformed unit points minus the transformed origin, so they carry
				// rotation and scale but no translation. Example: a bone scaled 2 with no rotation
				// gives an x axis of (2, 0, 0).
				org.joml.Matrix4f m = stack.m_85850_().m_252922_();
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1, 0, 0));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0, 1, 0));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing, so each child starts from its parent's
			// bone space and not from the pivot.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SummonSunBlastEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// The previous values are restored in finally, so a nested call leaves the outer draw's
		// state intact.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader bone cache is used only on a primary pass that has a type and no glow mask,
		// and only when Iris entity buffers are in use.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null, and the value returned here is handed back to restoreDraw
		// afterwards.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
		if (!reRender && AnimatedWorldMesh.available() && type != null
				&& geckoGlowMask == null) {
			ResourceLocation texture = m_5478_(entity);
			AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
			if (mesh != null) {
				// The second argument records whether the type equals RenderType.m_110473_ of the
				// same texture.
				gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
		}
		super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green,
				blue, alpha);
		// Submission happens after the superclass has visited every bone, so the capture holds all
		// samples; buffers must be a BufferSource for the cast.
		if (gpuCapture != null)
			gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone, VertexConsumer vertices,
			int light, int overlay, float red, float green, float blue, float alpha) {
		// The capture takes priority; the shader cache counts only when renderBone returns true;
		// otherwise cubes are drawn the normal way.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
		} else if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green,
				blue, alpha)) {
			// Already drawn through the shader bone cache.
		} else {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Any other entity gets a three-element array of zeros.
		if (!(raw instanceof SummonSunBlastEntity entity))
			return new double[3];
		entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		double scale = SummonSunBlastEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The model's bounds are scaled on all three axes by the procedure's visual scale.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The mask applies only while draw runs and the previous mask comes back even on an exception,
	 * so nested glow passes unwind correctly.
	 */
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport already emitted this cube, so the default vertex
		// path is skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
