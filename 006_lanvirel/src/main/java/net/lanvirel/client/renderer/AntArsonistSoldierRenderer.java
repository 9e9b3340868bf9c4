/*
 * Draws the ant arsonist soldier as a GeckoLib entity at eight times model scale, and also hands
 * other code per-bone world-space frames and default bounds through the two source interfaces.
 * Bone frames are built without drawing. A fresh PoseStack gets the same scale and body rotations
 * as a real draw. The animation is evaluated unless an IK pose already was, and a recursive walk
 * then records each requested bone's origin and axes. During a draw, bone geometry can go into a
 * GPU mesh capture or a shader bone cache, and geckoGlowPass sets a glow mask that filters cubes
 * and turns both of those off.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.lanvirel.entity.layer.AntArsonistSoldierLayer;
import net.lanvirel.entity.model.AntArsonistSoldierModel;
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

public class AntArsonistSoldierRenderer extends GeoEntityRenderer<AntArsonistSoldierEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender; while non-null, renderCubesOfBone samples each bone into it
	 * and emits no vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a top-level draw with no glow mask and a non-null render type, when
	 * AnimatedWorldMesh reports Iris entity buffers.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass; it hides cubes that GlowMaskSupport rejects and blocks
	 * the GPU capture.
	 */
	private ResourceLocation geckoGlowMask;

	public AntArsonistSoldierRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new AntArsonistSoldierModel());
		this.f_114477_ = 2f;
		this.addRenderLayer(new AntArsonistSoldierLayer(this));
	}

	@Override
	public RenderType getRenderType(AntArsonistSoldierEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, AntArsonistSoldierEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The factor 8 must match geckoRendererBones and geckoRendererDefaultBounds, or exported
		// frames and bounds would not line up with the drawn model.
		float scale = 8;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Skipped on re-renders, and skipped when the scale is 1 because it would change nothing.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(AntArsonistSoldierEntity entityLivingBaseIn) {
		// Zero, so the dying body is not tipped over.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof AntArsonistSoldierEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		double modelScaleRatio = 8;
		float scale = (float) modelScaleRatio;
		// Guards the cast; a non-finite scale yields an empty map instead of NaN frames.
		if (!Float.isFinite(scale))
			return Map.of();
		stack.m_85841_(scale, scale, scale);
		// Seated only when there is a vehicle and its shouldRiderSit returns true; this moves the
		// body yaw to the mount and leaves the limb swing at zero.
		boolean seatedVisual = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float renderYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headTurn = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headTurn - renderYaw;
		if (seatedVisual && entity.m_20202_() instanceof LivingEntity mount) {
			renderYaw = Mth.m_14189_(partialTick, mount.f_20884_, mount.f_20883_);
			// The head offset from the mount is wrapped and then limited to -85..85 degrees. Past
			// 50 degrees (2500 = 50²) the body turns a further fifth of the offset. Example: the
			// head is 70 right of the mount, so renderYaw = mount + 14 and netHeadYaw = 56.
			float clamped = Mth.m_14036_(Mth.m_14177_(headTurn - renderYaw), -85, 85);
			renderYaw = headTurn - clamped;
			if (clamped * clamped > 2500)
				renderYaw += clamped * 0.2F;
			netHeadYaw = headTurn - renderYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				// When sleeping with a known bed direction, the model moves against that direction
				// by the STANDING-pose height minus 0.1.
				float eyeOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bedDirection.m_122429_() * eyeOffset, 0, -bedDirection.m_122431_() * eyeOffset);
			}
		}
		// This is the same call a real draw makes, so ultimateVisualYaw also shapes the exported
		// frames.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, renderYaw, partialTick);
		// Runs only when no IK pose was evaluated; otherwise the bones keep the pose they already
		// hold.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbSwingAmount = 0;
			if (!seatedVisual && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3F;
				limbSwingAmount = Math.min(1, limbSwingAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Needs the mean horizontal speed to reach the threshold and a nonzero swing amount,
			// so a seated entity never counts as moving.
			boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2 >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<AntArsonistSoldierEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(seatedVisual, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// A 0.01 lift is applied after animation and before any frame is read.
		stack.m_252880_(0, 0.01F, 0);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The interpolated world position; every bone position is stored as this origin plus the
		// bone's offset from the pose stack.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Non-finite frames are dropped here and in the walk.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Results are capped at 1024 frames; together with the depth limit of 128, this bounds
			// both the output size and the recursion.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// The returned map is unmodifiable.
		return Map.copyOf(result);
	}

	/**
	 * Applies GeckoLib's bone transforms in render order and records a frame when requested is
	 * null or names the bone. A null selected means no hierarchy filter. A bone outside selected
	 * is skipped together with its whole subtree.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth,
			Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
		// The push here and the pop in finally keep the stack balanced even if a transform throws,
		// so each sibling starts from its parent's matrix.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Axes are the transformed unit points minus the transformed origin, so
				// translation cancels while rotation and scale stay. With only the 8x stack scale
				// in effect, each axis has length 8.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot is undone before the children, as in GeckoLib's own cube rendering, so
			// child transforms start from the same matrix they get when drawn.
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

	private float ultimateVisualYaw(AntArsonistSoldierEntity entity, float partialTick, float vanillaYaw) {
		// The entity samples its own yaw, given the vanilla body yaw as a fallback input.
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(AntArsonistSoldierEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		// Both real draws and geckoRendererBones pass through here, so they share the same
		// replaced body yaw.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, AntArsonistSoldierEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
			VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // The outer values are saved so that nested or re-rendered calls put them back in finally.
        AnimatedWorldMesh.Capture previous = this.gpuCapture;
        this.gpuCapture = null;
        boolean previousShaderCache = this.useShaderBoneCache;
        this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
        // Only top-level draws enter ground support; re-renders pass null, and restoreDraw always
        // runs.
        Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// The flag tells whether the render type equals the one RenderType builds from this
			// texture with m_110473_.
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			// During this call renderCubesOfBone feeds bones to the capture, which is submitted
			// afterwards; the cast requires the buffers to be a BufferSource.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previous;
            this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (this.gpuCapture != null) {
			// The bone is recorded with the current matrix instead of being drawn.
			this.gpuCapture.sample(bone, stack);
			return;
		}
        // If CubeGeometrySupport returns false, the bone falls through to GeckoLib's default.
        if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof AntArsonistSoldierEntity entity))
			return new double[3];
		double scale = 8;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The model bounds are scaled evenly by 8 on each axis.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The mask lasts only for draw.run, and the outer mask comes back even when the draw
		// throws, so nested passes unwind correctly.
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes that GlowMaskSupport rejects are left out entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
        // When CubeGeometrySupport returns true it has drawn the cube; otherwise GeckoLib draws
        // it.
        if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
            return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
