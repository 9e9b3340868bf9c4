/*
 * Draws a GeckoLib entity at a fixed 3.3 scale and also gives other code per-bone world frames and
 * default bounds for it. geckoRendererBones rebuilds the pose in a fresh PoseStack, applying
 * scale, seat and bed adjustments and rotations. It runs the animations unless an IK pose was
 * already evaluated, then walks the bone tree and records a position and three axis vectors for
 * each requested bone. During drawing, actuallyRender sets per-draw state that renderCubesOfBone
 * reads, and restores it afterwards. geckoGlowPass sets a mask texture for one draw callback,
 * which filters cubes and turns off both capture paths.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderRecluseDisplayEntity;
import net.lanvirel.entity.layer.SpiderRecluseDisplayLayer;
import net.lanvirel.entity.model.SpiderRecluseDisplayModel;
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

public class SpiderRecluseDisplayRenderer extends GeoEntityRenderer<SpiderRecluseDisplayEntity>

	implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside a first-pass actuallyRender call where a mesh was selected; while set,
	 * bones are sampled into it instead of drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first pass with a render type, no glow mask and Iris entity buffers in use.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its callback.
	 */
	private ResourceLocation geckoGlowMask;

	public SpiderRecluseDisplayRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderRecluseDisplayModel());
		this.f_114477_ = 0f;
		addRenderLayer(new SpiderRecluseDisplayLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderRecluseDisplayEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderRecluseDisplayEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// Reset to 3.3 on every call; geckoRendererBones and geckoRendererDefaultBounds hard-code
		// the same 3.3 so their frames and bounds match the drawn model.
		this.scaleHeight = 3.3f;
		this.scaleWidth = 3.3f;
		float previewScale = entity.geckoPreviewScale();
		// Applied only on the first pass so re-renders do not scale a second time; a scale of
		// exactly 1 skips the multiply.
		if (!isReRender && previewScale != 1.0F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderRecluseDisplayEntity entity) {
		// A maximum death rotation of 0 keeps the body from tipping over while dying.
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields an empty map rather than an error.
		if (!(rawEntity instanceof SpiderRecluseDisplayEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 3.3F;
		if (!Float.isFinite(visualScale))
			return Map.of();
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Example: headYaw 100 on a vehicle with bodyYaw 20 gives clamped 80; bodyYaw becomes
			// 20, and because 80² = 6400 exceeds 2500 (|clamped| over 50) it gains 16, ending at
			// 36 with netHeadYaw 64.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500F)
				bodyYaw += (clamped * 0.2F);
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// Shifts the model along the bed direction's x and z steps by the
				// m_20236_(Pose.STANDING) value minus 0.1.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
			}
		}
		this.applyRotations(entity, stack, (float) entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// With an IK pose already evaluated, the bones are read as they stand and the animation
		// state is not advanced here.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbAmount = 0;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Averages |x| and |z| velocity; e.g. x 0.02 and z 0 give 0.01, which must reach the
			// threshold, and limbAmount must also be nonzero.
			boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F) >= this.getMotionAnimThreshold(entity) && limbAmount != 0;
			AnimationState<SpiderRecluseDisplayEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// Small upward lift applied to every frame recorded below.
		stack.m_252880_(0f, 0.01f, 0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position; each recorded frame is this origin plus the stack's offset.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// When non-null, the walk refuses to enter any bone missing from this set.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Caps the result at 1024 entries across all roots.
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Recursive depth-first walk; stops at depth 128 or 1024 entries.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Paired with the pop in finally, so the stack stays balanced on early return or
		// exception.
		stack.m_85836_();
		try {
			// Same transform order GeckoLib uses for drawing, so recorded frames line up with
			// rendered bones.
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null request set records every visited bone.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				// Axes are transformed unit points minus the transformed origin, so they carry
				// rotation and scale; with no further rotation or scale, the x axis is (3.3, 0,
				// 0).
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// Undoing the pivot before recursing lets each child start from this bone's transform
			// without its pivot offset.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderRecluseDisplayEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// Saved and restored in finally so nested or re-render calls leave the outer call's state
		// intact.
		var previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; the returned entity is handed back to restoreDraw whatever
		// happens.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// Submitted only after super has visited every bone, so the capture holds the full
			// pose.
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
		if (gpuCapture != null) {
			// Capturing replaces vertex output for this bone.
			gpuCapture.sample(bone, stack);
			return;
		}
		// Falls back to GeckoLib's drawing when renderBone reports false.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof SpiderRecluseDisplayEntity entity))
			return new double[3];
		double scale = 3.3;
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model bounds scaled uniformly by the same 3.3 used for drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// Restores the prior mask afterwards, so nested glow passes unwind correctly.
		ResourceLocation before = geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Under a glow mask, cubes that GlowMaskSupport reports as not visible are skipped
		// entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// GeckoLib's cube drawing runs only when CubeGeometrySupport.render returns false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
