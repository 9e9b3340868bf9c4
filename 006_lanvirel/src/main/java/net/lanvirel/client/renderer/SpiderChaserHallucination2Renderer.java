/*
 * Draws a GeckoLib spider chaser entity at a size from ChaserScale2Procedure, and can also report
 * its bone poses and model bounds to other code without drawing. geckoRendererBones rebuilds the
 * render-time pose on a fresh PoseStack, runs the animations if no IK pose is already evaluated,
 * then walks the bone tree to record a world-space frame per bone. When drawing, actuallyRender
 * can route bones to an AnimatedWorldMesh capture or a shader bone cache instead of per-cube
 * vertices. geckoGlowPass sets a glow mask that turns both of those paths off and filters cubes in
 * renderCube.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderChaserHallucination2Entity;
import net.lanvirel.entity.model.SpiderChaserHallucination2Model;
import net.lanvirel.procedures.ChaserScale2Procedure;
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

/**
 * Also answers bone-frame and default-bounds queries through the two implemented interfaces.
 */
public class SpiderChaserHallucination2Renderer extends GeoEntityRenderer<SpiderChaserHallucination2Entity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside a non-re-render actuallyRender call that found a mesh; while set,
	 * renderCubesOfBone samples bone poses instead of emitting cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	/**
	 * Computed per actuallyRender call and restored afterwards, so a nested draw cannot leave it
	 * set.
	 */
	private boolean useShaderBoneCache;

	/**
	 * Texture of the glow pass in progress, or null outside geckoGlowPass.
	 */
	private ResourceLocation geckoGlowMask;

	public SpiderChaserHallucination2Renderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderChaserHallucination2Model());
		this.f_114477_ = 0.5f;
	}

	@Override
	public RenderType getRenderType(SpiderChaserHallucination2Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the parent chooses the render type; otherwise a type is built from
		// this renderer's texture for the entity.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderChaserHallucination2Entity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = ChaserScale2Procedure.execute(entity);
		// Height and width share one factor, so the model scales uniformly.
		this.scaleHeight = (float) scale;
		this.scaleWidth = (float) scale;
		float previewScale = entity.geckoPreviewScale();
		// Skipped on re-render passes and when the factor is exactly 1.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderChaserHallucination2Entity entityLivingBaseIn) {
		// Zero makes the death-time rotation added by applyRotations zero degrees.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderChaserHallucination2Entity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float) ChaserScale2Procedure.execute(entity);
		// A NaN or infinite scale would make every frame non-finite, so an empty map is returned
		// at once.
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity ridingEntity) {
			bodyYaw = Mth.m_14189_(partialTick, ridingEntity.f_20884_, ridingEntity.f_20883_);
			// While riding a living entity, body yaw follows the vehicle but the head may turn at
			// most 85 degrees from it. If the adjusted difference is 100, it is clamped to 85.
			// Body yaw then becomes headYaw - 85, and since 85*85 = 7225 > 2500 it gains 17 more,
			// leaving netHeadYaw at 68.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				// A sleeping entity is shifted against the bed direction by the Pose.STANDING
				// value minus 0.1.
				float eyePosOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bedDirection.m_122429_() * eyePosOffset, 0.0F, -bedDirection.m_122431_() * eyePosOffset);
			}
		}

		// Age plus partialTick gives a smooth time value for the rotations.
		applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// If an IK pose was already evaluated for this entity, the animations are not run again,
		// so that pose is not overwritten.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbAmount = 0f;

			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				if (limbAmount > 1f)
					limbAmount = 1f;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of |vx| and |vz| reaches the motion threshold and limb amount
			// is non-zero. For vx 0.1 and vz -0.05 the mean is 0.075.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbAmount != 0;
			AnimationState<SpiderChaserHallucination2Entity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Yaw and pitch are stored negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}

		// Lifts every frame by 0.01 on the y axis before the bone walk.
		stack.m_252880_(0, 0.01f, 0);

		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated position between the previous and current tick; bone positions are offsets
		// added to it.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// Only requested bones are recorded, but the selected hierarchy also walks their ancestors
		// so parent transforms still accumulate.
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		// The 1024-entry cap is checked here and again in the walk and its child loop.
		for (GeoBone root : sourceModel.topLevelBones())
			if (result.size() < 1024)
				geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that records each requested bone. A null requested set records every bone
	 * it visits, and a null selected set visits every bone. Recursion stops past depth 128 or at
	 * 1024 entries.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Each push is matched by the pop in finally, so the caller's stack is balanced even if a
		// transform throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// The origin and the three unit points are transformed; subtracting p leaves the
				// bone's scaled and rotated x, y and z axes as vectors.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				// Frames with non-finite values are dropped instead of stored.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing, so children start from this bone's
			// placed, rotated and scaled matrix.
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
	public void actuallyRender(PoseStack stack, SpiderChaserHallucination2Entity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
			boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Both fields are saved and restored in finally, so re-render passes nested inside this
		// call see their own values.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// GPU capture is tried only for a first pass with a render type, no glow pass and an
			// available mesh system.
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submitted after super has walked every bone, so the capture holds all sampled poses.
			// The buffer source must be a MultiBufferSource.BufferSource for this cast.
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
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// A true result from CubeGeometrySupport means the bone was drawn, so the default cube
		// loop is skipped.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof SpiderChaserHallucination2Entity entity))
			return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = ChaserScale2Procedure.execute(entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model bounds are scaled by the same factor on all three axes as in rendering.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The previous mask is restored even if draw throws, so nested passes return to the outer
		// pass's mask.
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
		// During a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
		// skipped.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
