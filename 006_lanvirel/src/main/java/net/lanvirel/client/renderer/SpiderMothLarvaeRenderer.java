/*
 * Renders the spider moth larvae entity through GeckoLib at a fixed 0.45 scale and also reports
 * per-bone world frames and default bounds to other renderer code. geckoRendererBones rebuilds the
 * entity's pose stack off-screen and walks the bone tree to collect position and axis frames.
 * During a normal draw, actuallyRender may swap vertex output for a captured animated mesh that
 * renderCubesOfBone samples and that is submitted after the superclass draw. The gpuCapture,
 * useShaderBoneCache and geckoGlowMask fields carry state between the outer draw and the per-bone
 * and per-cube hooks, and each is restored in a finally block.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderMothLarvaeEntity;
import net.lanvirel.entity.layer.SpiderMothLarvaeLayer;
import net.lanvirel.entity.model.SpiderMothLarvaeModel;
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

public class SpiderMothLarvaeRenderer extends GeoEntityRenderer<SpiderMothLarvaeEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only while actuallyRender runs the superclass draw with a selected mesh;
	 * renderCubesOfBone then samples bones into it instead of emitting cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;

	/**
	 * Set per draw in actuallyRender; when true, renderCubesOfBone first tries
	 * CubeGeometrySupport.renderBone.
	 */
	private boolean useShaderBoneCache;

	/**
	 * Non-null only inside geckoGlowPass; while set, mesh capture and the shader bone cache are
	 * off and renderCube drops cubes that GlowMaskSupport rejects.
	 */
	private ResourceLocation geckoGlowMask;

	public SpiderMothLarvaeRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderMothLarvaeModel());
		this.f_114477_ = 0.6F;
		this.addRenderLayer(new SpiderMothLarvaeLayer(this));
	}


	@Override
	public RenderType getRenderType(SpiderMothLarvaeEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When this entity check passes, the superclass render type is kept; otherwise a render
		// type is built from the entity's texture.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderMothLarvaeEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The 0.45 scale also appears in geckoRendererBones and geckoRendererDefaultBounds, so all
		// three must change together.
		float scale = (float) 0.45;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass and only when it differs from 1.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}

		// The scale fields are set before this call so the superclass reads the new values.
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderMothLarvaeEntity entityLivingBaseIn) {
		// Returning zero gives the superclass death rotation a maximum of zero degrees.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderMothLarvaeEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float scale = (float) 0.45;
		if (!Float.isFinite(scale)) {
			return Map.of();
		}
		stack.m_85841_(scale, scale, scale);
		// Sitting is true only when the entity is a passenger, has a vehicle and that vehicle
		// reports shouldRiderSit.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Example: head yaw 100 on a vehicle body yaw 0 clamps to 85, so bodyYaw is 15; since
			// 85 squared exceeds 2500, bodyYaw becomes 15 + 17 = 32 and netHeadYaw is 68.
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
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				// Shifts the stack against the direction's x and z steps by the standing-pose
				// value minus 0.1.
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations run here only when no IK pose has been evaluated yet, so the bone transforms
		// read below match the current animation state.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3.0F;
				}

				limbAmount = Math.min(1.0F, limbAmount);
			}

			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Example: velocity x 0.02 and z -0.04 average to 0.03, which counts as moving only if
			// it reaches the threshold and limbAmount is nonzero.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<SpiderMothLarvaeEntity> state = new AnimationState(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}

		// Raises the model by 0.01 before any frame is read, so every reported frame includes this
		// offset.
		stack.m_252880_(0.0f, 0.01F, 0.0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap();
		// The origin is the entity position interpolated by partialTick; frames are offsets from
		// it.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// A non-finite model frame is left out instead of being stored.
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// The map is capped at 1024 entries across all roots and children.
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy of the collected frames.
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Stops at 1024 entries, past depth 128, or when a selection exists and this bone is not
		// in it; a null selection allows every bone.
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
			return;
		}
		// Push and pop are paired in try/finally so the shared stack stays balanced even if a bone
		// transform throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every visited bone; otherwise only named bones are
			// recorded, though unnamed ones are still walked for their children.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				// Each axis is the transformed unit vector minus the transformed origin, so it
				// carries the bone's rotation and scale; the position is added to the world
				// origin.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_((double) p.x, (double) p.y, (double) p.z), new Vec3((double) (x.x - p.x), (double) (x.y - p.y), (double) (x.z - p.z)), new Vec3((double) (y.x - p.x), (double) (y.y - p.y), (double) (y.z - p.z)), new Vec3((double) (z.x - p.x), (double) (z.y - p.y), (double) (z.z - p.z)));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Undoing the pivot before the children keeps them in the same space the GeckoLib draw
			// uses.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					break;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		}
		finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderMothLarvaeEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Previous values are saved and restored in finally so a nested or failing draw leaves
		// these fields as they were.
		var previous = gpuCapture;
		gpuCapture = null;
		var previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// Mesh capture is tried only on a first pass, with a render type and outside a glow
			// pass.
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				var texture = m_5478_(entity);
				var mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) {
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (gpuCapture != null) {
				// This cast requires buffers to be a BufferSource whenever a capture was made.
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
			}
		}
		finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// With a capture active, bones are only sampled and no cube vertices are written here.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
		} else if (!useShaderBoneCache || !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderMothLarvaeEntity entity) {
			double scale = 0.45;
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Other entity types get a zero-filled three-element array.
		return new double[3];
	}

	/**
	 * Sets the glow mask only for the duration of draw and restores the earlier value even if draw
	 * throws, so nested passes unwind correctly.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		var before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		}
		finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		// The superclass cube rendering is the fallback when CubeGeometrySupport.render returns
		// false.
		if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
			super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
		}
	}
}
