/*
 * Draws the flytrap through GeckoLib at a fixed 0.4 scale, and also gives other code world-space
 * bone frames and scaled model bounds. geckoRendererBones rebuilds the pose on a fresh PoseStack:
 * yaw, rotations, animations unless an IK pose was already evaluated, then a bounded walk of the
 * bone tree. actuallyRender sets the per-draw fields gpuCapture and useShaderBoneCache, which
 * renderCubesOfBone reads, and restores them in finally so nested draws keep the outer values.
 * geckoGlowPass scopes geckoGlowMask the same way around a draw; renderCube and actuallyRender
 * both check it.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.FlytrapEntity;
import net.lanvirel.entity.model.FlytrapModel;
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

public class FlytrapRenderer extends GeoEntityRenderer<FlytrapEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * When non-null, bones are sampled into the captured mesh instead of emitting vertices; it is
	 * set only inside actuallyRender.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
    private net.minecraft.resources.ResourceLocation geckoGlowMask;
	
	public FlytrapRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new FlytrapModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(FlytrapEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the GeckoLib default type is kept; otherwise RenderType.m_110458_
		// is built from the entity's texture.
		return animatable.m_20145_() ? super.getRenderType(animatable, texture, bufferSource, partialTick) : RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, FlytrapEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Reset on every call to 0.4, the same factor used by geckoRendererBones and
		// geckoRendererDefaultBounds, so the three must change together.
		this.scaleHeight = (float) 0.4;
		this.scaleWidth = (float) 0.4;
		float previewScale = entity.geckoPreviewScale();
	    // Applied only on the first pass so re-render passes do not compound it: a preview scale
	    // of 2 applied twice would give 4.
	    if (!isReRender && previewScale != 1f) {
	        poseStack.m_85841_(previewScale, previewScale, previewScale);
	    }
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(FlytrapEntity entityLivingBaseIn) {
		// Zero means no death tilt is added by the parent's rotations.
		return 0f;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof FlytrapEntity)) {
			return Map.of();
		}
		FlytrapEntity entity = (FlytrapEntity) rawEntity;
		BakedGeoModel sourceModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = 0.4F;
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);
		// Sitting requires a vehicle whose shouldRiderSit returns true.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// Example: head yaw 100 over vehicle yaw 0 wraps to 100 and clamps to 85, so body yaw
			// is 15; 85 squared is 7225, above 2500, so 17 more is added, giving 32 and a net head
			// yaw of 68.
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
			// While sleeping with a known bed direction, the model is shifted opposite that
			// direction by m_20236_(Pose.STANDING) minus 0.1.
			if (entity.m_20089_() == Pose.SLEEPING) {
				Direction bed = entity.m_21259_();
				if (bed != null) {
					float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
					stack.m_252880_(-bed.m_122429_() * offset, 0F, -bed.m_122431_() * offset);
				}
			}
		// The animation time passed in is f_19797_ plus the partial tick.
		applyRotations(entity, stack, (float) entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// If an IK pose was already evaluated, animations are not run, so the bone transforms
		// already set are read as they are.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0F;
			float limbAmount = 0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					// When m_6162_ is true the limb swing phase runs three times as fast.
					limbSwing *= 3f;
				}
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Example: horizontal velocity 0.02 and 0.04 averages 0.03, which counts as moving
			// only if it reaches the threshold and limbAmount is nonzero.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F >= getMotionAnimThreshold(entity) && limbAmount != 0F;
			AnimationState<FlytrapEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Yaw and pitch are negated before they reach the model data.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), state::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), state);
		}
		// A 0.01 lift is applied after rotations and before any frame is read.
		stack.m_252880_(0f, 0.01F, 0f);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		// The model frame is added only when all its values are finite.
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Restricts the walk to the bones in the hierarchy of the requested names.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, bone -> bone.getName(), bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries, counting the model frame.
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy of the collected frames.
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk that records a frame for each requested bone, using the stack as it stands
	 * after the bone's own transforms.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		// Stops past depth 128 or once 1024 frames are stored.
		if (result.size() >= 1024 || depth > 128) {
			return;
		}
		// A null selection walks every bone.
		if (selected != null && !selected.contains(bone)) {
			return;
		}
		// Each push is matched by the pop in finally, so the caller's stack is restored even if a
		// RenderUtils call throws.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// Unrequested bones still transform the stack, so their descendants get the correct
			// parent transform.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f y = m.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f z = m.transformPosition(new Vector3f(0F, 0F, 1F));
				// Each axis is the transformed unit point minus the transformed origin, so it
				// carries the bone's rotation and scale; the position is offset by the
				// interpolated entity origin.
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z), new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// The pivot is undone before the children, in the same order GeckoLib uses for
			// rendering.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					return;
				}
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, FlytrapEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The old values are saved because this call may be nested inside another draw.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type, outside a glow
		// pass, and when AnimatedWorldMesh.usesIrisEntityBuffers is true.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		var ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
		if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
			ResourceLocation texture = this.m_5478_(entity);
			AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
			if (mesh != null) {
				// The second argument is true when the type equals RenderType.m_110473_ for the
				// same texture.
				gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
		}
		super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
		if (gpuCapture != null) {
			// The buffers are cast to MultiBufferSource.BufferSource for submission.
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
		// While capturing, the bone's pose is sampled and no vertices are written.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// Falls through to GeckoLib's vertex path when the cache is off or the helper returns
		// false.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof FlytrapEntity)) {
			// An entity of another type gets a zero-filled array of length 3.
			return new double[3];
		}
		FlytrapEntity entity = (FlytrapEntity) raw;
		double scale = 0.4;
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		// The bounds are scaled by 0.4 on all three axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

    /**
     * Sets the glow mask for the draw only and restores the previous mask afterward, even if the
     * draw throws.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        // In a glow pass, cubes not visible in the mask are skipped.
        if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
            return;
        }
		// The helper returns true when it has drawn the cube itself; only otherwise does GeckoLib
		// draw it.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
