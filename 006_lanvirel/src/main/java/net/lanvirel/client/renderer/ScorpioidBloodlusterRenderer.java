/*
 * Draws the Scorpioid Bloodluster through GeckoLib and also gives other code its bone poses and
 * default bounds. geckoRendererBones rebuilds the entity's pose stack away from any draw call,
 * with scale, sitting and sleeping offsets, rotations and, when needed, animation evaluation. It
 * then walks the bone tree depth first and records a world-space origin and three axis vectors per
 * bone, up to 1024 frames and depth 128. During drawing, actuallyRender may start a GPU mesh
 * capture, so that renderCubesOfBone samples bone poses instead of emitting vertices. gpuCapture,
 * useShaderBoneCache and geckoGlowMask are per-draw state that each entry point saves and
 * restores, so nested passes don't leak it.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.lanvirel.entity.layer.ScorpioidBloodlusterLayer;
import net.lanvirel.entity.model.ScorpioidBloodlusterModel;
import net.lanvirel.procedures.ScorpioidBloodlusterEntityVisualScaleProcedure;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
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

public class ScorpioidBloodlusterRenderer extends GeoEntityRenderer<ScorpioidBloodlusterEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only while an outer, non-re-render draw is running; while it is non-null,
	 * renderCubesOfBone samples bones into it instead of drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass; while set, both the GPU capture and the shader bone
	 * cache are turned off, and renderCube filters cubes against this mask.
	 */
	private ResourceLocation geckoGlowMask;

	public ScorpioidBloodlusterRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScorpioidBloodlusterModel());
		this.f_114477_ = 2f;
		this.addRenderLayer(new ScorpioidBloodlusterLayer(this));
	}

	@Override
	public RenderType getRenderType(ScorpioidBloodlusterEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, GeckoLib's default render type is used; otherwise a type is built
		// from this renderer's texture, which actuallyRender later compares against.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScorpioidBloodlusterEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// The procedure's result sets both scaleHeight and scaleWidth, so GeckoLib scales the
		// model evenly.
		float scale = (float) ScorpioidBloodlusterEntityVisualScaleProcedure.execute(entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float preview = entity.geckoPreviewScale();
		// Only the first pass applies the preview scale, so re-render passes skip it; a preview of
		// exactly 1 needs no scaling.
		if (!isReRender && preview != 1f)
			poseStack.m_85841_(preview, preview, preview);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay,
				red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(ScorpioidBloodlusterEntity animatable) {
		// A zero maximum keeps GeckoLib from tipping the body over while it dies.
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type gets an empty map.
		if (!(rawEntity instanceof ScorpioidBloodlusterEntity entity))
			return Map.of();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		float scale = (float) ScorpioidBloodlusterEntityVisualScaleProcedure.execute(entity);
		// A NaN or infinite scale would spoil every matrix, so no frames are produced.
		if (!Float.isFinite(scale))
			return Map.of();
		stack.m_85841_(scale, scale, scale);
		// The entity counts as sitting only when it rides a vehicle that asks its riders to sit.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float ageInTicks = entity.f_19797_ + partialTick;
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Example: head yaw 100 with vehicle body yaw 20 gives a difference of 80, inside ±85,
			// so bodyYaw is 20. Since 80² = 6400 > 2500 (more than 50 degrees), bodyYaw becomes 36
			// and netHeadYaw becomes 64.
			float clamp = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamp;
			if (clamp * clamp > 2500f)
				bodyYaw += clamp * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// A sleeping body is shifted against the bed direction by its standing eye height
				// minus 0.1.
				float eye = entity.m_20236_(Pose.STANDING) - 0.1f;
				stack.m_252880_(-bed.m_122429_() * eye, 0f, -bed.m_122431_() * eye);
			}
		}
		this.applyRotations(entity, stack, ageInTicks, bodyYaw, partialTick);
		// Animations are evaluated here only when no IK pose exists yet for this entity; otherwise
		// the bones keep the state they already have.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbSwingAmount = 0f;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				if (limbSwingAmount > 1f)
					limbSwingAmount = 1f;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 motion = entity.m_20184_();
			// Example: motion x 0.1 and z 0.05 average 0.075, which must reach the threshold, and
			// the swing amount must also be nonzero.
			boolean moving = (float) (Math.abs(motion.f_82479_) + Math.abs(motion.f_82481_)) / 2f >= this.getMotionAnimThreshold(entity)
					&& limbSwingAmount != 0f;
			AnimationState<ScorpioidBloodlusterEntity> animationState = new AnimationState<>(entity, limbSwing, limbSwingAmount,
					partialTick, moving);
			animationState.setData(DataTickets.TICK, entity.getTick(entity));
			animationState.setData(DataTickets.ENTITY, entity);
			animationState
					.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationState::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), animationState);
		}
		// Every recorded frame, the model frame included, is lifted by 0.01 on Y.
		stack.m_252880_(0f, 0.01f, 0f);
		Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		// The root is interpolated between the last tick's position and the current one, and every
		// bone origin is offset from it.
		Vec3 root = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame model0 = GeckoRendererSources.modelFrame(stack, root);
		// A non-finite model frame is left out rather than stored.
		if (model0.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, model0);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// The walk drops any bone that is not in this set, together with its whole subtree.
		Set<GeoBone> movedBones = GeckoRendererSources.selectedHierarchy(model.topLevelBones(), requested, GeoBone::getName,
				GeoBone::getChildBones);
		for (GeoBone bone : model.topLevelBones()) {
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(stack, bone, root, frames, 0, requested, movedBones);
		}
		// Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so callers
		// should look frames up by name.
		return Map.copyOf(frames);
	}

	/**
	 * Recursively applies each bone's transform and records a frame for requested bones, or for
	 * every bone when requested is null. Both the 1024-frame and 128-depth limits stop runaway
	 * trees.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 root, Map<String, GeckoRendererBoneFrame> frames,
			int depth, Set<String> requested, Set<?> movedBones) {
		if (frames.size() >= 1024 || depth > 128 || movedBones != null && !movedBones.contains(bone))
			return;
		// Push and pop sit in try/finally, so the shared stack stays balanced for siblings even if
		// a call throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f pose = stack.m_85850_().m_252922_();
				// Each axis is a transformed unit point minus the origin, so it carries the bone's
				// scale and rotation; with scale 2 and no rotation, the X axis is (2, 0, 0).
				Vector3f origin = pose.transformPosition(new Vector3f());
				Vector3f x = pose.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = pose.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = pose.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(root.m_82520_(origin.x, origin.y, origin.z),
						new Vec3(x.x - origin.x, x.y - origin.y, x.z - origin.z), new Vec3(y.x - origin.x, y.y - origin.y, y.z - origin.z),
						new Vec3(z.x - origin.x, z.y - origin.y, z.z - origin.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			// Children must start from this bone's frame without its pivot offset, as in
			// GeckoLib's own bone rendering.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, root, frames, depth + 1, requested, movedBones);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, ScorpioidBloodlusterEntity animatable, BakedGeoModel model, RenderType renderType,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// Layers can call this method again inside super.actuallyRender, so the outer state is
		// saved here and restored in finally.
		AnimatedWorldMesh.Capture parentCapture = gpuCapture;
		gpuCapture = null;
		boolean parentShaderBoneCache = useShaderBoneCache;
		// The shader bone cache is used only on a first pass that has a render type, outside any
		// glow pass, and when Iris entity buffers are in use.
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes hand null to the ground support, and restoreDraw later puts back
		// whatever enterDraw returned.
		Entity groundPreviousLevel = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay,
					red, green, blue, alpha);
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = parentCapture;
			useShaderBoneCache = parentShaderBoneCache;
			AnimationGroundSupport.restoreDraw(groundPreviousLevel);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green,
			float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// If the cache reports false, drawing falls through to GeckoLib's per-cube path.
		if (useShaderBoneCache
				&& CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get zero-sized bounds of three zeros.
		if (!(raw instanceof ScorpioidBloodlusterEntity entity))
			return new double[3];
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		double scale = ScorpioidBloodlusterEntityVisualScaleProcedure.execute(entity);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The model's own bounds are scaled evenly by the same factor the renderer draws with.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Sets the glow mask only for the length of draw and puts back the previous mask even if draw
	 * throws, so nested glow passes work.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green,
			float blue, float alpha) {
		// During a glow pass, a cube that the mask hides is skipped before any geometry is
		// written.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// If the geometry helper reports that it drew the cube, GeckoLib's default cube rendering
		// is skipped.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

}
