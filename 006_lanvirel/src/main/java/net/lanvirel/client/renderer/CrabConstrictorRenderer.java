/*
 * Draws the crab constrictor through GeckoLib at a fixed 12.5× model scale, and also serves other
 * code with per-bone world frames and default bounds computed off-screen. geckoRendererBones
 * rebuilds the render-time transform on a fresh PoseStack, optionally runs animations, then walks
 * the bone tree recording each requested bone's position and axes. During drawing, three instance
 * fields decide how cubes are emitted: gpuCapture sends bone poses to an animated mesh instead of
 * vertices, useShaderBoneCache routes bones through CubeGeometrySupport, and geckoGlowMask filters
 * cubes by a mask texture. Each field is saved and restored in a finally block, so nested or
 * re-entrant draws leave the renderer unchanged.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.CrabConstrictorEntity;
import net.lanvirel.entity.layer.CrabConstrictorLayer;
import net.lanvirel.entity.model.CrabConstrictorModel;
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

public class CrabConstrictorRenderer extends GeoEntityRenderer<CrabConstrictorEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	private ResourceLocation geckoGlowMask;

	public CrabConstrictorRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new CrabConstrictorModel());
		// Sets the inherited shadow radius to 4.
		this.f_114477_ = 4f;
		addRenderLayer(new CrabConstrictorLayer(this));
	}

	@Override
	public RenderType getRenderType(CrabConstrictorEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// An entity for which this check holds keeps GeckoLib's default render type; all others
		// use a render type built from the entity's texture.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, CrabConstrictorEntity entity, BakedGeoModel model, MultiBufferSource bufferSource,
   VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue,
   float alpha) {
		float scale = 12.5F;
		// The same 12.5 factor is used in geckoRendererBones and geckoRendererDefaultBounds, so
		// bone frames and bounds match what is drawn.
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, not on re-renders, and a value of
		// exactly 1 adds no transform.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}

		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(CrabConstrictorEntity entityLivingBaseIn) {
		// Zero means no roll of the model while the death animation plays.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(final Entity rawEntity,
			final float partialTick) {
		if (!(rawEntity instanceof CrabConstrictorEntity entity))
			return Map.of();
		final BakedGeoModel sourceModel = getGeoModel()
				.getBakedModel(getGeoModel().getModelResource(entity));
		final PoseStack stack = new PoseStack();
		final float visualScale = 12.5F;
		// Always true for the literal 12.5; the else branch returns an empty map.
		if (Float.isFinite(visualScale))
			stack.m_85841_(visualScale, visualScale, visualScale);
		else
			return Map.of();

		final boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null
				&& entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		final float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// While seated on a living vehicle, body yaw follows the vehicle and the head turn is
		// clamped to ±85 degrees; past 50 degrees 20% more turn goes to the body. Example: head
		// 100, vehicle 0 gives clamped 85, body 15 + 17 = 32, net head yaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			final float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}

		// A sleeping entity is shifted toward its bed direction by its standing eye height less
		// 0.1, so bone frames track the lying pose.
		if (entity.m_20089_() == Pose.SLEEPING) {
			final Direction bed = entity.m_21259_();
			if (bed != null) {
				final float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * offset, 0, -bed.m_122431_() * offset);
			}
		}

		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are evaluated here only when no IK pose has already been evaluated for this
		// entity; otherwise the bones keep the pose they already hold.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbAmount = 0f;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				limbAmount = Math.min(1f, limbAmount);
			}
			final float headPitch = Mth.m_14179_(partialTick, entity.f_19860_,
					entity.m_146909_());
			final Vec3 velocity = entity.m_20184_();
			// Counts as moving when the mean horizontal speed (|vx| + |vz|) / 2 reaches GeckoLib's
			// motion threshold and the limb swing amount is nonzero.
			final boolean moving = (float) (Math
					.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= getMotionAnimThreshold(entity)
							&& limbAmount != 0;
			final AnimationState<CrabConstrictorEntity> state = new AnimationState<>(entity,
					limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// A 0.01 upward nudge before the bone walk.
		stack.m_252880_(0, 0.01F, 0);

		final LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// The stack holds only model-space transforms, so frames are offset by the interpolated
		// world position of the entity.
		final Vec3 origin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		final GeckoRendererBoneFrame modelFrame = GeckoRendererSources
				.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		final Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		final Set<GeoBone> selected = GeckoRendererSources
				.selectedHierarchy(sourceModel.topLevelBones(), requested,
						GeoBone::getName, GeoBone::getChildBones);
		for (final GeoBone root : sourceModel.topLevelBones()) {
			// Caps output at 1024 frames across all roots; the walk itself also enforces this
			// limit.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk applying GeckoLib's bone transforms in render order. A null selected set
	 * walks every bone and a null requested set records every walked bone. Output stops at 1024
	 * entries and recursion below depth 128 is cut off.
	 */
	private static void geckoRendererWalk(final PoseStack stack, final GeoBone bone,
			final Vec3 origin, final Map<String, GeckoRendererBoneFrame> result,
			final int depth, final Set<String> requested, final Set<?> selected) {
		if (result.size() >= 1024
				|| depth > 128
				|| selected != null && !selected.contains(bone))
			return;
		// Push and pop pair up in the finally block, so an exception inside a bone leaves the
		// shared stack balanced for its siblings.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				final Matrix4f m = stack.m_85850_().m_252922_();
				final Vector3f p = m.transformPosition(new Vector3f());
				// Transforming unit points and subtracting the transformed origin gives the bone's
				// axis vectors, including its scale.
				final Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				final Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				final Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				final GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Frames with non-finite values are dropped rather than returned.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoes the pivot offset before the children, matching the order GeckoLib uses when
			// drawing.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (final GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested,
						selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	private float ultimateVisualYaw(CrabConstrictorEntity entity, float partialTick,
			float vanillaYaw) {
		final float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(CrabConstrictorEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		// Every rotation, in rendering and in geckoRendererBones, uses the entity's own visual yaw
		// sample in place of the incoming body yaw.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw),
				partialTick);
	}

	@Override
	public void actuallyRender(final PoseStack stack, final CrabConstrictorEntity entity,
			final BakedGeoModel model, final RenderType type,
			final MultiBufferSource buffers, final VertexConsumer vertices,
			final boolean reRender, final float partial, final int light, final int overlay,
			final float red, final float green, final float blue, final float alpha) {
		// Saves and clears the capture so a nested draw starts without one and the outer value
		// returns afterwards.
		final AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		final boolean previousShaderCache = useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, no glow mask
		// active, and when AnimatedWorldMesh.usesIrisEntityBuffers reports true.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null, so ground support is entered only for the main pass; restoreDraw
		// receives whatever enterDraw returned.
		final Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null
					&& geckoGlowMask == null) {
				final ResourceLocation texture = m_5478_(entity);
				final AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type,
						texture, buffers, alpha);
				// The capture's flag records whether the chosen type equals the one built by that
				// RenderType factory for this texture.
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh,
							type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial,
					light, overlay, red, green, blue, alpha);
			// While a capture is active, super's cube emission only samples bone poses, and the
			// mesh is submitted once afterwards; this cast requires the buffers to be a
			// BufferSource.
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
	public void renderCubesOfBone(final PoseStack stack, final GeoBone bone,
			final VertexConsumer vertices, final int light, final int overlay,
			final float red, final float green, final float blue, final float alpha) {
		// With a capture active, the bone's current matrix is sampled and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Falls back to GeckoLib's per-cube path when the cache is off or
		// CubeGeometrySupport.renderBone returns false.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light,
				overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(final Entity raw) {
		// Any other entity type gets bounds of three zeros.
		if (!(raw instanceof CrabConstrictorEntity entity))
			return new double[3];
		final double scale = 12.5;
		final BakedGeoModel model = getGeoModel()
				.getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale,
				scale);
	}

	/**
	 * Sets the mask only while draw runs and restores the previous value even if it throws, so
	 * nested glow passes unwind correctly.
	 */
	public void geckoGlowPass(final ResourceLocation texture, final Runnable draw) {
		final ResourceLocation before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(final PoseStack stack, final GeoCube cube,
			final VertexConsumer vertices, final int light, final int overlay,
			final float red, final float green, final float blue, final float alpha) {
		// During a glow pass, cubes that GlowMaskSupport reports not visible under the mask are
		// skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// CubeGeometrySupport.render returns true when it drew the cube; otherwise GeckoLib draws
		// it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue,
				alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
