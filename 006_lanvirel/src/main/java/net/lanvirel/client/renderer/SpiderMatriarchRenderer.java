/*
 * Draws the spider matriarch through GeckoLib at a fixed 15x scale, and also answers bone-frame
 * and bounds queries without drawing anything. geckoRendererBones rebuilds the pose stack the draw
 * would use: scale, sleep offset, rotations, and animation unless an IK pose was already
 * evaluated. It then walks the bone tree depth-first, recording each requested bone's world
 * position and axis vectors. During a draw, three fields steer the cube hooks: gpuCapture makes
 * bones be sampled instead of drawn, useShaderBoneCache tries CubeGeometrySupport first, and
 * geckoGlowMask skips cubes outside a mask. Each field is saved and restored around the draw or
 * glow pass that sets it, so nested calls see their own settings.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderMatriarchEntity;
import net.lanvirel.entity.layer.SpiderMatriarchLayer;
import net.lanvirel.entity.model.SpiderMatriarchModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class SpiderMatriarchRenderer extends GeoEntityRenderer<SpiderMatriarchEntity>
implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
    /**
     * Set only inside actuallyRender when AnimatedWorldMesh.select returns a mesh; while it is
     * set, renderCubesOfBone samples bones into it and emits no vertices.
     */
    private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Recomputed for each draw: it is true only on a first pass with a render type, no glow mask,
	 * and AnimatedWorldMesh.usesIrisEntityBuffers().
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs; it also keeps actuallyRender from starting a GPU
	 * capture or the shader bone cache.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;
	public SpiderMatriarchRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderMatriarchModel());
		this.f_114477_ = 2f;
		this.addRenderLayer(new SpiderMatriarchLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderMatriarchEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		// When m_20145_() is false, the parent's choice is replaced by RenderType.m_110458_ built
		// from this entity's texture.
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderMatriarchEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// The same 15 is hardcoded in geckoRendererBones and geckoRendererDefaultBounds, so
		// sampled frames and bounds match the drawn size; super.preRender reads scaleHeight and
		// scaleWidth.
		float scale = 15.0f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only when isReRender is false, and skipped when the preview scale is exactly 1.
		if (!isReRender && previewScale != 1.0f) poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderMatriarchEntity entityLivingBaseIn) {
		// A zero maximum means the parent's death rotation adds no tilt.
		return 0.0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types get an empty map, so callers need no type check.
		if (!(rawEntity instanceof SpiderMatriarchEntity entity)) return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 15f;
		if (!Float.isFinite(visualScale)) return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);

		// Mirror GeoEntityRenderer's pose and animation setup without emitting vertices.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null
				&& entity.m_20202_().shouldRiderSit();
		// Body and head yaw are interpolated between their previous and current values; netHeadYaw
		// is what the head turns relative to the body.
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, the body follows the vehicle's yaw and the head offset is
		// clamped to ±85. Past 50 degrees (2500 = 50²), a further 20% of the offset is added back
		// to the body. Example: an offset clamped to 85 gives bodyYaw = headYaw − 85 + 17, so
		// netHeadYaw is 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f) bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity with a bed direction is shifted against that direction's x and z steps
		// by m_20236_(STANDING) minus 0.1.
		if (entity.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(net.minecraft.world.entity.Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
			}
		}
		// This dispatches to the override below, so the entity's visual yaw replaces bodyYaw here
		// just as it does in the real draw.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);

		// If an IK pose was already evaluated, the bones keep it. Otherwise the animation state
		// the renderer would build is rebuilt and applied, and the walk below reads the bone
		// transforms it sets.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbAmount = 0f;
			// Limb values stay zero while sitting or when m_6084_() is false. m_6162_() triples
			// the swing, and the amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) limbSwing *= 3f;
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving needs the mean of |x| and |z| velocity to reach the motion threshold and a
			// nonzero limb amount.
			boolean moving = (float)(Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >=
					this.getMotionAnimThreshold(entity) && limbAmount != 0f;
			AnimationState<SpiderMatriarchEntity> state = new AnimationState<>(
					entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// This 0.01 upward shift comes after rotations, so it moves the model frame and every bone
		// frame alike.
		stack.m_252880_(0, 0.01f, 0);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The pose stack holds only offsets relative to the entity; every frame position is added
		// to this interpolated world position.
		Vec3 origin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Stored under MODEL_FRAME only when all its values are finite, like every bone frame.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Restricts the walk to the hierarchy computed from the requested names; unselected bones
		// and their whole subtrees are skipped.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The 1024-entry cap counts the model frame too.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Recurses depth-first, pushing one pose per bone, so each child's matrix is built on its
	 * parent's.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			Set<?> selected) {
		// The depth limit of 128 bounds recursion on deep or cyclic bone graphs.
		if (result.size() >= 1024 || depth > 128) return;
		if (selected != null && !selected.contains(bone)) return;
		// The pop in finally undoes this bone's transform even on an exception, so siblings start
		// from the parent's matrix.
		stack.m_85836_();
		try {
			// This is the same per-bone order GeckoLib uses when drawing: translate, pivot,
			// rotate, scale.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// Axes are the transformed unit points minus the transformed origin, so they carry
				// rotation and scale. Under a bare 15x scale, each axis vector has length 15.
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Children inherit the matrix after it is moved back off this bone's pivot, matching
			// the draw path.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	private float ultimateVisualYaw(SpiderMatriarchEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderMatriarchEntity entity, PoseStack stack, float age,
			float bodyYaw, float partialTick) {
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderMatriarchEntity entity, BakedGeoModel model,
			RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender,
			float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The saved values come back in finally, so a nested or re-entrant draw cannot leave its
		// capture or cache flag behind.
		var previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null &&
				geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes enter with null; restoreDraw receives whatever enterDraw returned.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// A capture starts only on a first pass with a render type, no glow mask, and an
			// available mesh system. Its flag is true when type equals RenderType.m_110473_ of the
			// texture.
			if (!reRender && AnimatedWorldMesh.available() && type != null &&
					geckoGlowMask == null) {
				var texture = m_5478_(entity);
				var mesh = AnimatedWorldMesh.select(
					model, entity, type, texture, buffers, alpha);
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(
					mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial,
					light, overlay, red, green, blue, alpha);
			// Submitted after super has sampled every bone through renderCubesOfBone; buffers must
			// be a BufferSource for this cast.
			if (gpuCapture != null) gpuCapture.submit(type, (MultiBufferSource.BufferSource)buffers,
				light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, software.bernie.geckolib.cache.object.GeoBone bone,
			VertexConsumer vertices, int light, int overlay, float red, float green, float blue,
			float alpha) {
		// When capturing, bones are only sampled and no cube vertices are emitted.
		if (gpuCapture != null) { gpuCapture.sample(bone, stack); return; }
		// If CubeGeometrySupport.renderBone returns false, the bone falls through to GeckoLib's
		// normal cube drawing.
		if (useShaderBoneCache
				&& CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get three zeros.
		if (!(raw instanceof SpiderMatriarchEntity entity)) return new double[3];
		double scale = 15.0d;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Unscaled model bounds times the same 15 used for drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	// Runs the draw with cubes filtered to those visible in the given glow mask texture.
	public void geckoGlowPass(net.minecraft.resources.ResourceLocation texture, Runnable draw) {
		var before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, software.bernie.geckolib.cache.object.GeoCube cube,
			VertexConsumer vertices, int light, int overlay, float red, float green, float blue,
			float alpha) {
		// The mask check runs before any drawing, so masked-out cubes reach neither
		// CubeGeometrySupport nor GeckoLib.
		if (geckoGlowMask != null &&
				!GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// A true result means the cube was already emitted; otherwise GeckoLib draws it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
