/*
 * Draws the giant spider through GeckoLib at a fixed 20x scale. It also answers two outside
 * queries: per-bone world frames and default model bounds. geckoRendererBones rebuilds the pose on
 * a fresh PoseStack and runs animations only if no IK pose exists yet, then walks the bone tree
 * depth-first, recording each bone's position and axis vectors. Three fields are scoped per draw
 * and restored in finally blocks: actuallyRender sets gpuCapture and useShaderBoneCache, and
 * geckoGlowPass sets geckoGlowMask. renderCubesOfBone and renderCube choose their drawing path
 * from these fields.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lanvirel.entity.GiantEnemySpiderEntity;
import net.lanvirel.entity.layer.GiantEnemySpiderLayer;
import net.lanvirel.entity.model.GiantEnemySpiderModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class GiantEnemySpiderRenderer extends GeoEntityRenderer<GiantEnemySpiderEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a GPU mesh was selected; while set, bones are
	 * sampled into it instead of being drawn as vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first-pass draw with a render type, no glow mask, and Iris entity buffers in
	 * use; it lets CubeGeometrySupport.renderBone handle a whole bone at once.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only while geckoGlowPass runs; while non-null it hides cubes that GlowMaskSupport
	 * rejects and turns off both the GPU capture and the shader bone cache.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;

	public GiantEnemySpiderRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new GiantEnemySpiderModel());
		this.f_114477_ = 1f;

		this.addRenderLayer(new GiantEnemySpiderLayer(this));
	}

	@Override
	public RenderType getRenderType(GiantEnemySpiderEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, the GeckoLib default type is kept; otherwise a
		// RenderType.m_110458_ type is built from the entity's texture.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);

		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, GiantEnemySpiderEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 20f;
		// The superclass preRender reads scaleWidth and scaleHeight, so the 20x scale takes effect
		// in the super call below.
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass, so re-renders by layers do not compound it; for example,
		// a preview scale of 0.5 combined with the 20x scale gives an effective 10x.
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(GiantEnemySpiderEntity entityLivingBaseIn) {
		// A zero maximum death rotation keeps the body from tipping sideways as it dies.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof GiantEnemySpiderEntity entity))
			return java.util.Map.of();

		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		// Must equal the scale in preRender so that the captured frames line up with the drawn
		// mesh.
		float visualScale = 20f;
		if (!java.lang.Float.isFinite(visualScale))
			return java.util.Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle and the head turn is clamped
		// to ±85. For example, with head 100 and vehicle body 0: the turn clamps to 85 and the
		// body becomes 15; since 85² exceeds 2500 (a turn above 50), the body gains 17 to reach
		// 32, leaving a net head yaw of 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				// Shifts the model against the bed direction's x and z steps by m_20236_(STANDING)
				// minus 0.1.
				stack.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
			}
		}
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

		// Animations run here only when no IK pose was already evaluated, so an existing pose is
		// read as it stands rather than overwritten.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f, limbAmount = 0f;
			// Limb values stay zero while sitting or when m_6084_ fails; swing is tripled when
			// m_6162_ is true, and the amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			net.minecraft.world.phys.Vec3 velocity = entity.m_20184_();
			// Uses the mean of the absolute x and z velocities; for example, x=0.1 and z=0.02 give
			// 0.06, which is compared with the motion threshold.
			boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f) >= this.getMotionAnimThreshold(entity) && limbAmount != 0f;
			AnimationState<GiantEnemySpiderEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}

		// This small lift is in the already scaled and rotated space, and it applies to the model
		// frame and to every bone frame captured below.
		stack.m_252880_(0f, 0.01f, 0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The interpolated world position; every frame position is stored as this origin plus a
		// model-space offset.
		net.minecraft.world.phys.Vec3 origin = new net.minecraft.world.phys.Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		// The model frame is stored only if all its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Limits the walk to the bones tied to the requested names, as selectedHierarchy
		// determines.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Callers receive an unmodifiable copy.
		return java.util.Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, net.minecraft.world.phys.Vec3 origin, java.util.Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		// Stops at 1024 entries or a depth past 128, and skips bones outside a non-null selection;
		// a null selection allows every bone.
		if (result.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// The push is paired with the pop in finally, so the shared stack returns to its prior
		// state even if a transform throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null request set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				// The frame is read at the bone's pivot, before moving away from it. Each axis is
				// a transformed unit vector minus the pivot, so it carries the scale: with 20x and
				// unit bone scale, each axis has length 20.
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new net.minecraft.world.phys.Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new net.minecraft.world.phys.Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new net.minecraft.world.phys.Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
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
	public void actuallyRender(PoseStack stack, GiantEnemySpiderEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Saving the old values and restoring them in finally lets a nested call hand the outer
		// call its state back unchanged.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null; the returned value is restored in finally.
		net.minecraft.world.entity.Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// A GPU mesh is tried only on the first pass, with a render type, no glow mask, and
			// AnimatedWorldMesh available; the flag records whether the type equals
			// RenderType.m_110473_ for this texture.
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				net.minecraft.resources.ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}

			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// After the superclass has walked every bone into the capture, the capture is
			// submitted once; this cast requires the buffers to be a BufferSource.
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
		// A capture takes priority, then the shader bone cache, then normal vertex output.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		if (!(raw instanceof GiantEnemySpiderEntity entity))
			return new double[3];
		double scale = 20d;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Uses the same 20x factor as drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Runs the draw callback with the mask set, then restores the previous mask even if the
	 * callback throws.
	 */
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		net.minecraft.resources.ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Cubes that the glow mask marks as not visible are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result means CubeGeometrySupport already drew the cube.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
