/*
 * Renders this entity through GeckoLib at a fixed 1.8 scale, and also gives other code per-bone
 * world-space frames and default bounds through the two source interfaces. geckoRendererBones
 * rebuilds the pose stack the renderer would use from scale, yaw, sleeping offset and rotations.
 * It runs the animation only when no IK pose was already evaluated, then walks the bone tree
 * recording each bone's position and axis vectors. actuallyRender sets per-draw state (a GPU mesh
 * capture, a shader bone cache flag and ground support) that renderCubesOfBone reads, and it
 * restores the earlier values afterwards. geckoGlowPass sets a texture for the length of a draw;
 * renderCube uses it to filter cubes, and it turns off the capture and cache paths.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SkyStalkerEntity;
import net.lanvirel.entity.layer.SkyStalkerLayer;
import net.lanvirel.entity.model.SkyStalkerModel;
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

public class SkyStalkerRenderer extends GeoEntityRenderer<SkyStalkerEntity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender when a mesh was selected; while set, bone cubes are sampled
	 * into it instead of being drawn.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw.
	 */
	private ResourceLocation geckoGlowMask;

	public SkyStalkerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SkyStalkerModel());
		this.f_114477_ = 0.5F;
		this.addRenderLayer(new SkyStalkerLayer(this));
	}

	@Override
	public RenderType getRenderType(SkyStalkerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When the entity check holds, the superclass type is kept; otherwise a type is built from
		// the entity's texture.
		return animatable.m_20145_() ? super.getRenderType(animatable, texture, bufferSource, partialTick)
				: RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SkyStalkerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
						  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The same 1.8 appears in geckoRendererBones and geckoRendererDefaultBounds, so the three
		// must change together.
		float scale = (float) 1.8;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is added only on the first pass, and a value of exactly 1 is skipped
		// because it would change nothing.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type gets an empty unmodifiable map.
		if (!(rawEntity instanceof SkyStalkerEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		float visualScale = (float) 1.8;
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When seated on a living vehicle, the body yaw comes from the vehicle and the head offset
		// is wrapped and clamped to ±85. Past 50 degrees (2500 is 50 squared) the body is pushed
		// 20% further. Example: head 100, vehicle 0 gives clamped 85 and body 15, then 15 + 17 =
		// 32, so netHeadYaw is 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) {
				bodyYaw += clamped * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeper is shifted against the bed direction by the standing value minus 0.1, so the
		// frames line up with the lying pose.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animation runs here only when no IK pose was evaluated; otherwise the bones keep the
		// pose already applied to them.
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
			// Moving means the mean of the absolute x and z velocity reaches the threshold and
			// limbAmount is nonzero. Example: velocity (0.1, y, 0.04) gives 0.07.
			boolean moving = ((float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F) >= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<SkyStalkerEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// This small upward offset is applied before the model frame, so the model frame and every
		// bone frame include it.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> result = new java.util.LinkedHashMap<>();
		// World origin is computed from the previous and current positions at partialTick; each
		// frame position is this plus the stack offset.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		// Frames with non-finite values are dropped rather than stored.
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Only bones in the selected hierarchy are walked, so ancestors of requested bones are
		// still visited to build their transforms.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			// Output is capped at 1024 entries, checked both here and inside the walk.
			if (result.size() >= 1024) break;
			geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Recursion stops past depth 128. A null selected set visits every bone, and a null requested
	 * set records every bone visited.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) return;
		// The push is popped in finally, so the stack stays balanced even if a transform call
		// throws, and each sibling starts from its parent's transform.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				// The origin and the three unit vectors are transformed, and the origin is
				// subtracted from each, giving the axis vectors of the bone's linear transform.
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Children are walked after the pivot translation is undone, so each child's own
			// transforms start from its parent's bone space.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, SkyStalkerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices,
							   boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// Earlier state is saved and restored in finally, so a nested or failed draw leaves the
		// fields as they were.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The shader cache is used only on a first pass with a render type, outside a glow pass,
		// and when Iris entity buffers are in use.
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null, so ground support is entered only for the first pass.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) {
					// The flag is true when the type equals the one m_110473_ builds for this
					// texture.
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (gpuCapture != null) {
				// The capture is submitted after super, so every bone has been sampled first; the
				// buffers must be a BufferSource for the cast to succeed.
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
		// Order of paths: capture sampling, then the shader bone cache if it reports it handled
		// the bone, then the superclass drawing.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
		} else if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
		} else {
			super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get three zeros.
		if (!(raw instanceof SkyStalkerEntity entity)) return new double[3];
		double scale = 1.8D;
		software.bernie.geckolib.cache.object.BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The previous mask is restored in finally, so nested passes unwind to the outer mask.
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
		// During a glow pass, cubes not visible for the mask are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) return;
		// CubeGeometrySupport is tried first; the superclass draws the cube only when it returns
		// false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

}
