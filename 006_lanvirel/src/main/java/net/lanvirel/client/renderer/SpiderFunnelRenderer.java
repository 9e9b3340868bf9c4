/*
 * Draws a GeckoLib spider-funnel model at four times its model size and also gives other code
 * per-bone world frames and default bounds through the two source interfaces. actuallyRender
 * either draws through the normal GeckoLib pipeline or, when an AnimatedWorldMesh is picked, has
 * renderCubesOfBone sample each bone into a capture and then submits that capture.
 * geckoRendererBones rebuilds the draw's transforms on a fresh PoseStack (scale, sleep offset,
 * rotations, animations) and walks the bone tree to record each bone's position and axes. The
 * three instance fields carry per-draw state between actuallyRender, renderCubesOfBone, renderCube
 * and geckoGlowPass, and each is put back in a finally block so nested draws see their caller's
 * values again.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderFunnelEntity;
import net.lanvirel.entity.layer.SpiderFunnelLayer;
import net.lanvirel.entity.model.SpiderFunnelModel;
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

public class SpiderFunnelRenderer extends GeoEntityRenderer<SpiderFunnelEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only during an actuallyRender call that picked a mesh; while set, renderCubesOfBone
	 * samples bones into it instead of emitting cube vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Set only inside geckoGlowPass; while non-null, cubes that GlowMaskSupport reports as not
	 * visible are skipped and both mesh paths in actuallyRender are bypassed.
	 */
	private ResourceLocation geckoGlowMask;

	public SpiderFunnelRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderFunnelModel());
		this.f_114477_ = 0f;
		this.addRenderLayer(new SpiderFunnelLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderFunnelEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110458_(this.m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderFunnelEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// Reset on every call so the drawn model is four times model size, the same factor as
		// visualScale in geckoRendererBones and scale in geckoRendererDefaultBounds.
		this.scaleHeight = 4f;
		this.scaleWidth = 4f;
		float geckoPreviewScale = entity.geckoPreviewScale();
		// Skipped when the preview scale is 1, which would change nothing, and on re-render
		// passes.
		if (!isReRender && geckoPreviewScale != 1f)
			poseStack.m_85841_(geckoPreviewScale, geckoPreviewScale, geckoPreviewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderFunnelEntity entityLivingBaseIn) {
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderFunnelEntity entity)) {
			return Map.of();
		} else {
			BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			PoseStack stack = new PoseStack();
			float visualScale = 4.0F;
			if (!Float.isFinite(visualScale))
				return Map.of();
			stack.m_85841_(visualScale, visualScale, visualScale);
			// Counts as sitting only when the entity is a passenger, a vehicle is present and that
			// vehicle's shouldRiderSit() is true.
			boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
			float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
			float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
			float netHeadYaw = headYaw - bodyYaw;
			// On a living vehicle the body follows the vehicle's yaw and the head offset is
			// clamped to ±85 degrees; past 50 degrees (2500 is 50 squared) the body turns a
			// further fifth of the offset. For example, head 100 and vehicle 0 give clamped 85 and
			// body 15, then 15 + 17 = 32, so netHeadYaw is 68.
			if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
				bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
				float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
				bodyYaw = headYaw - clamped;
				if (clamped * clamped > 2500.0F)
					bodyYaw += clamped * 0.2F;
				netHeadYaw = headYaw - bodyYaw;
			}
			if (entity.m_20089_() == Pose.SLEEPING) {
				Direction bed = entity.m_21259_();
				if (bed != null) {
					// Shifts the model opposite the bed direction by m_20236_(Pose.STANDING) minus
					// 0.1.
					float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
					stack.m_252880_((-bed.m_122429_() * offset), 0.0F, (-bed.m_122431_() * offset));
				}
			}
			this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
			// Animations are evaluated here only when GeckoRendererSources.hasEvaluatedIkPose
			// reports false; otherwise the bones keep the pose they already hold.
			if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
				float limbSwing = 0.0F;
				float limbAmount = 0.0F;
				// Limb values stay zero while sitting or when m_6084_() is false; otherwise amount
				// is capped at 1 and swing is tripled when m_6162_() is true.
				if (!shouldSit && entity.m_6084_()) {
					limbAmount = entity.f_267362_.m_267711_(partialTick);
					limbSwing = entity.f_267362_.m_267590_(partialTick);
					if (entity.m_6162_())
						limbSwing *= 3.0F;
					if (limbAmount > 1.0F)
						limbAmount = 1.0F;
				}
				float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
				Vec3 velocity = entity.m_20184_();
				// Averages the absolute x and z velocity, so (0.04, 0, 0.02) gives 0.03, which
				// must reach the threshold while limbAmount is also non-zero.
				boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
				AnimationState<SpiderFunnelEntity> state = new AnimationState<SpiderFunnelEntity>(entity, limbSwing, limbAmount, partialTick, moving);
				state.setData(DataTickets.TICK, entity.getTick(entity));
				state.setData(DataTickets.ENTITY, entity);
				state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), (-netHeadYaw), (-headPitch)));
				this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
				this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
			}
			stack.m_252880_(0.0F, 0.01F, 0.0F);
			LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<String, GeckoRendererBoneFrame>();
			// Interpolated world position; every bone position below is the stack-space point
			// added to this origin.
			Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
					Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
			GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
			if (modelFrame.finite())
				result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
			Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
			// The walk records a bone only if requested is null or contains its name, and descends
			// only into bones in selected when selected is non-null.
			Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
			for (GeoBone root : sourceModel.topLevelBones()) {
				// Stops at 1024 entries; the walk checks the same cap before each bone and each
				// child.
				if (result.size() >= 1024)
					break;
				SpiderFunnelRenderer.geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
			}
			return Map.copyOf(result);
		}
	}

	/**
	 * Recursive walk capped at depth 128 and 1024 entries. The push is paired with a pop in
	 * finally, so the shared stack stays balanced even if a transform call throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		stack.m_85836_();
		try {
			// Translate, pivot, rotate and scale give the bone's frame;
			// translateAwayFromPivotPoint then runs before the children, so they inherit the
			// bone's transform without its pivot offset.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// p is the transformed bone origin and each axis is the transformed unit point
				// minus p, so the axes carry rotation and scale; if the only transform were the 4x
				// scale, the x axis would come out as (4, 0, 0).
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_((double) p.x, (double) p.y, (double) p.z), new Vec3((double) (x.x - p.x), (double) (x.y - p.y), (double) (x.z - p.z)),
						new Vec3((double) (y.x - p.x), (double) (y.y - p.y), (double) (y.z - p.z)), new Vec3((double) (z.x - p.x), (double) (z.y - p.y), (double) (z.z - p.z)));
				// A non-finite frame is dropped, but its children are still walked.
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				SpiderFunnelRenderer.geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderFunnelEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
			int overlay, float red, float green, float blue, float alpha) {
		// Saved so nested or re-entrant draws restore their caller's capture and cache flag in the
		// finally block.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, outside a glow
		// pass, and when AnimatedWorldMesh.usesIrisEntityBuffers() is true.
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null, so only the first pass hands the entity to
		// AnimationGroundSupport; the returned value is given back to restoreDraw.
		var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// Any of these conditions takes the plain GeckoLib path with no capture.
			if (reRender || !AnimatedWorldMesh.available() || type == null || this.geckoGlowMask != null) {
				super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			} else {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				// GeckoLib's bone traversal calls renderCubesOfBone, which now samples into the
				// capture instead of drawing; the capture is submitted only after that traversal
				// has finished.
				super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
				if (this.gpuCapture != null)
					this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
			}
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Order of preference: the capture if active, then the shader bone cache if enabled and
		// CubeGeometrySupport.renderBone returns true, otherwise the normal per-cube drawing.
		if (this.gpuCapture != null)
			this.gpuCapture.sample(bone, stack);
		else if (!this.useShaderBoneCache || !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof SpiderFunnelEntity entity))
			return new double[3];
		double scale = 4.0;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * Sets the mask only for the duration of draw and puts the previous one back even if draw
	 * throws, so nested glow passes restore the outer mask.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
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
		// During a glow pass a cube hidden by the mask is skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// A true result from CubeGeometrySupport.render means the cube has been drawn; only on
		// false does the GeckoLib cube drawing run.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
