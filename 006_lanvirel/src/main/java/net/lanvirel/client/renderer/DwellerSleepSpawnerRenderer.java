/*
 * Renders the spawner entity through GeckoLib at a fixed 1.7 scale and also exposes world-space
 * bone frames and default bounds for other systems. geckoRendererBones rebuilds the renderer's
 * pose transform on a fresh PoseStack and walks the bone tree into a name-to-frame map.
 * actuallyRender may set up a GPU mesh capture, so that renderCubesOfBone samples bone poses
 * instead of emitting vertices. geckoGlowPass sets a glow mask texture for one draw, so that
 * renderCube skips cubes hidden under it. The three fields are per-call state and are restored in
 * finally blocks, so nested draws leave their caller's values intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.DwellerSleepSpawnerEntity;
import net.lanvirel.entity.layer.DwellerSleepSpawnerLayer;
import net.lanvirel.entity.model.DwellerSleepSpawnerModel;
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

public class DwellerSleepSpawnerRenderer extends GeoEntityRenderer<DwellerSleepSpawnerEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside actuallyRender, and only after AnimatedWorldMesh selected a mesh for
	 * that draw.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Enables the CubeGeometrySupport bone path in renderCubesOfBone during a first-pass draw.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw.
	 */
	private ResourceLocation geckoGlowMask;

	public DwellerSleepSpawnerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new DwellerSleepSpawnerModel());
		this.f_114477_ = 2f;
		this.addRenderLayer(new DwellerSleepSpawnerLayer(this));
	}

	@Override
	public RenderType getRenderType(DwellerSleepSpawnerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, DwellerSleepSpawnerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
						  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		float scale = 1.7f;

				// Set on every call, so the drawn size matches the 1.7 used by geckoRendererBones
				// and geckoRendererDefaultBounds; change all three together.
				this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Skipped on re-render, so the preview factor is applied once per draw.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types yield an empty map.
		if (!(rawEntity instanceof DwellerSleepSpawnerEntity entity)) {
			return Map.of();
		}

		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();

		// Must match the scale in preRender, or the frames drift from the drawn model.
		float visualScale = 1.7f;
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle, body yaw follows the vehicle and the head offset is clamped to ±85
		// degrees; past 50 degrees (50² = 2500) the body turns a further 20% toward the head. For
		// example, head 100 and vehicle 0 clamp to 85, giving body 15 + 17 = 32 and netHeadYaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}

		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// A sleeping entity is shifted against its bed direction by the standing-pose
				// value minus 0.1.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}

		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

		// Animations are evaluated here only when no evaluated IK pose exists; handleAnimations
		// then updates the bone transforms the walk reads.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					// Limb swing is tripled when m_6162_ holds.
					limbSwing *= 3.0F;
				}
				// Caps limb amount at 1.
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of |x| and |z| velocity meets the threshold while limbs swing;
			// for example, x 0.1 and z 0.05 give 0.075.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<DwellerSleepSpawnerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}

		// This 0.01 lift applies to the model frame and to every bone frame.
		stack.m_252880_(0.0F, 0.01F, 0.0F);

		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frame positions are offsets added to this interpolated position.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		// requested limits which bones are recorded, and selected limits which subtrees are
		// walked; the walk treats null as no limit.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-entry cap is shared with geckoRendererWalk.
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
		// LinkedHashMap order is not kept.
		return java.util.Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		// Depth beyond 128 stops recursion, and bones outside the selected hierarchy prune their
		// whole subtree.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
			return;
		}
		// The push is paired with the pop in finally, so the stack stays balanced even if a
		// transform throws.
		stack.m_85836_();
		try {
			// Same transform order GeckoLib uses for drawing, so the recorded frame sits at the
			// bone's pivot.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// The axes are transformed unit points minus the transformed origin, so they keep
				// rotation and scale; with a uniform 1.7 scale, the x axis is (1.7, 0, 0).
				org.joml.Vector3f p = m.transformPosition(new org.joml.Vector3f());
				org.joml.Vector3f x = m.transformPosition(new org.joml.Vector3f(1.0F, 0.0F, 0.0F));
				org.joml.Vector3f y = m.transformPosition(new org.joml.Vector3f(0.0F, 1.0F, 0.0F));
				org.joml.Vector3f z = m.transformPosition(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x(), p.y(), p.z()), new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()), new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()), new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// The pivot offset is undone before the children are visited, so they inherit the
			// bone's transform without its pivot shift.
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
	public void actuallyRender(PoseStack stack, DwellerSleepSpawnerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The caller's state is saved so that a nested render restores it afterwards.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader cache is used only on first passes with a render type and no glow mask, and
		// only when AnimatedWorldMesh reports Iris entity buffers.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders enter with null; restoreDraw in finally undoes the entry either way.
		net.minecraft.world.entity.Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) {
					// The flag records whether the type equals m_110473_ for the same texture.
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			// The superclass draw calls renderCubesOfBone for each bone, which fills the capture
			// when one is set.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (gpuCapture != null) {
				// Submitted after all bones are sampled; the cast requires buffers to be a
				// BufferSource.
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
		// With a capture active, only the bone pose is sampled and no cubes are emitted here.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// If CubeGeometrySupport returns false, the bone falls back to per-cube rendering.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof DwellerSleepSpawnerEntity entity)) {
			// Other entity types get a zeroed array of length 3.
			return new double[3];
		}
		double scale = 1.7;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model bounds are scaled by the same 1.7 on every axis.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Because actuallyRender checks for a null mask, a glow draw disables both the capture and the
	 * shader cache, so every cube reaches renderCube.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes that GlowMaskSupport reports as not visible are skipped.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		// CubeGeometrySupport returns true when it drew the cube; otherwise the superclass draws
		// it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
