/*
 * Draws the tormentor through GeckoLib and also reports its bone frames and bounds to other
 * systems. In a normal draw, getRenderType picks a render type from the body tint's alpha.
 * preRender then scales the model by the value from TinyTormentorProcedure. actuallyRender may set
 * up a GPU mesh capture or a shader bone cache, and renderCubesOfBone and renderCube send each
 * bone or cube to one of those paths or to GeckoLib's own code. geckoRendererBones rebuilds the
 * same pose on a fresh stack, runs the animations if no IK pose has been evaluated, and walks the
 * bone tree to get world-space frames. The three instance fields hold state for one draw and are
 * restored in finally blocks, so nested draws leave them as they were.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorT2Entity;
import net.lanvirel.entity.model.TormentorT2Model;
import net.lanvirel.procedures.TinyTormentorProcedure;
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
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class TormentorT2Renderer extends GeoEntityRenderer<TormentorT2Entity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Set only inside actuallyRender when a mesh is selected; while it is non-null,
	 * renderCubesOfBone samples each bone into it and emits no vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Non-null only during geckoGlowPass; it turns off both the GPU capture and the shader cache,
	 * and makes renderCube skip cubes that GlowMaskSupport reports as not visible.
	 */
	private ResourceLocation geckoGlowMask;

	public TormentorT2Renderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorT2Model());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(TormentorT2Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, GeckoLib's own render type is used unchanged.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		// The unsigned shift leaves the alpha byte as 0 to 255. A tint of 0xFFFFFFFF gives 255 and
		// takes m_110458_. A tint of 0x80FFFFFF gives 128 and falls through to m_110473_.
		if (!((bodyArgb(animatable) >>> 24) < 255)) {
			return RenderType.m_110458_(this.m_5478_(animatable));
		}
		return RenderType.m_110473_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorT2Entity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float width = 0.0F;
		float height = 0.0F;
		// Width and height come from the same value, so the scaling is uniform.
		width = height = (float) TinyTormentorProcedure.execute();
		this.scaleHeight = height;
		this.scaleWidth = width;
		float previewScale = entity.geckoPreviewScale();
		// Skipped on re-render passes, and skipped when the value is exactly 1 because no scale is
		// needed.
		if (!isReRender && previewScale != 1f) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorT2Entity entityLivingBaseIn) {
		// Zero keeps the body from tipping over during the death animation.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof TormentorT2Entity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float) TinyTormentorProcedure.execute();
		// A NaN or infinite scale returns no frames, because every frame would be non-finite.
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		stack.m_85841_(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			// On a living vehicle, the body follows the vehicle's yaw and the head offset is
			// wrapped and clamped to ±85. Example: head 100, vehicle body 0: the offset clamps to
			// 85 and the body becomes 15. Since 85² = 7225 > 2500 (50²), the body gains 17 and
			// becomes 32, leaving a net head yaw of 68.
			float clampedHeadYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clampedHeadYaw;
			if (clampedHeadYaw * clampedHeadYaw > 2500.0F) {
				bodyYaw += clampedHeadYaw * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			// When a direction is present, x and z are shifted by the negated direction steps
			// times the STANDING m_20236_ value minus 0.1.
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float eye = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-bed.m_122429_() * eye, 0, -bed.m_122431_() * eye);
			}
		}

		// The age value passed in is the tick count plus the partial tick, which keeps it
		// continuous between frames.
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are driven here only when no IK pose has been evaluated; otherwise the bones
		// keep their current state. Limb swing is tripled when m_6162_ is true, and the swing
		// amount is capped at 1.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0;
			float limbSwingAmount = 0;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				if (limbSwingAmount > 1f)
					limbSwingAmount = 1f;
			}
			float partialTicks = partialTick;
			float netHeadYaw1 = netHeadYaw;
			float headPitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Mean horizontal speed must reach the threshold and the swing amount must be
			// non-zero. Example: x 0.02 and z 0.04 average 0.03.
			boolean isMoving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2
					>= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0f;
			AnimationState<TormentorT2Entity> animatedEvent = new AnimationState<TormentorT2Entity>(entity, limbSwing, limbSwingAmount, partialTick,
					isMoving);
			animatedEvent.setData(DataTickets.TICK, entity.getTick(entity));
			animatedEvent.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			animatedEvent.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw1, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animatedEvent::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animatedEvent);
		}
		// This 0.01 upward offset comes before every frame is read, so the model frame and all
		// bone frames include it.
		stack.m_252880_(0, 0.01f, 0);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Interpolated world position; each bone frame adds its own stack-space offset to it.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(stack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Limits the walk to the bones needed for the requested names. The result is capped at
		// 1024 entries across all roots.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024) {
				break;
			}
			TormentorT2Renderer.geckoRendererWalk(stack, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy, so callers cannot change the map that was built.
		return Map.copyOf(result);
	}

	/**
	 * Stops at depth 128 and at the 1024-entry cap. A bone outside a non-null selection is skipped
	 * along with its whole subtree. The push and pop wrap each bone in try/finally so the stack
	 * stays balanced even if something throws.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth,
			Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone)) {
			return;
		}
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				// Axes are the transformed unit points minus the transformed origin, so they carry
				// the bone's rotation and scale. A bone scaled by 2 yields axes of length 2.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Moves back off the pivot before the children, so each child starts from its parent's
			// transform just as in GeckoLib's rendering.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					return;
				}
				TormentorT2Renderer.geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, TormentorT2Entity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers,
			VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The outer values are saved so that a nested draw restores them in the finally block.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		// The shader cache is used only on a first pass with a render type, no glow mask, and Iris
		// entity buffers active.
		this.useShaderBoneCache = !reRender && type != null
				&& this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Passes null on re-renders.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null) {
					// The flag is true when the type is the m_110473_ type that getRenderType
					// picks for body alpha below 255.
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// super's bone walk calls renderCubesOfBone, which fills the capture; the capture is
			// then submitted. The buffers must be a MultiBufferSource.BufferSource for the cast to
			// succeed.
			if (this.gpuCapture != null) {
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
			}
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// The order is capture first, then the shader cache if it reports that it handled the
		// bone, then GeckoLib's default.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		if (this.useShaderBoneCache) {
			if (CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha)) {
				return;
			}
		}
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof TormentorT2Entity entity) {
			entity.m_9236_();
			entity.m_20185_();
			entity.m_20186_();
			entity.m_20189_();
			double scale = TinyTormentorProcedure.execute();
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// The baked model's bounds are scaled uniformly by the procedure value. Other entities
			// get {0, 0, 0}.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		return new double[3];
	}

	/**
	 * The mask is held only while draw runs, and the earlier value is restored even if draw
	 * throws, so nested passes work.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) {
			return;
		}
		// GeckoLib draws the cube only when CubeGeometrySupport reports it did not.
		if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) {
			super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	public static int bodyArgb(TormentorT2Entity entity) {
		// The entity's own tint multiplied by the shared EntityTint.draw colour. getRenderType
		// also reads this alpha.
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorT2Entity entity) {
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorT2Entity entity, float partial, int light) {
		Color original = super.getRenderColor(entity, partial, light);
		int tint = TormentorT2Renderer.bodyArgb(entity);
		// A tint of -1 (0xFFFFFFFF) returns GeckoLib's colour as is; any other tint is multiplied
		// into it.
		if (tint == -1) {
			return original;
		}
		int result = EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}
}
