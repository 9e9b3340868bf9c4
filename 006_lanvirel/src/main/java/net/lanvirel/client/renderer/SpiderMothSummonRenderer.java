/*
 * Draws the summoned spider moth through GeckoLib at a fixed 1.45 scale, and also gives other code
 * per-bone world frames and default bounds through the bone and bounds source interfaces. During a
 * draw, actuallyRender picks GPU mesh capture, a shader bone cache or plain GeckoLib cubes.
 * renderCubesOfBone and renderCube then follow that choice for each bone and cube. The fields
 * gpuCapture, useShaderBoneCache and geckoGlowMask hold the choice and are restored in finally
 * blocks, so nested passes see their own values. geckoRendererBones rebuilds the pose outside any
 * draw and walks the bone tree to collect frames, while EntityTint drives both the render type and
 * the vertex colour.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderMothSummonEntity;
import net.lanvirel.entity.layer.SpiderMothSummonLayer;
import net.lanvirel.entity.model.SpiderMothSummonModel;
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

public class SpiderMothSummonRenderer extends GeoEntityRenderer<SpiderMothSummonEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, bones are sampled
	 * into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first pass with a render type, no glow mask and Iris entity buffers in use;
	 * it lets CubeGeometrySupport.renderBone take whole bones.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only while geckoGlowPass runs; a non-null mask hides cubes that GlowMaskSupport reports
	 * as not visible, and it disables both GPU capture and the shader bone cache.
	 */
	private ResourceLocation geckoGlowMask = null;

	public SpiderMothSummonRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderMothSummonModel());
		this.f_114477_ = 1.5F;
		this.addRenderLayer(new SpiderMothSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderMothSummonEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the entity keeps GeckoLib's default render type.
		if (animatable.m_20145_()) return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// The top byte of bodyArgb is alpha, so a tint of 0x80FFFFFF gives 128 and takes the
		// m_110473_ branch; alpha 255 falls through to m_110458_.
		if (bodyArgb(animatable) >>> 24 < 255) return RenderType.m_110473_(this.m_5478_(animatable));
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderMothSummonEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The same 1.45 appears in geckoRendererBones and geckoRendererDefaultBounds, so all three
		// must change together.
		float scale = 1.45F;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Preview scale is applied only on first passes and only when it differs from 1.
		if (!isReRender && previewScale != 1.0F) poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderMothSummonEntity entityLivingBaseIn) {
		// Returning zero keeps GeckoLib's death rotation from tipping the model over.
		return 0.0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderMothSummonEntity entity)) return Map.of();
		BakedGeoModel source = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// A fresh stack keeps the frames free of camera transforms; positions are later added to
		// the interpolated entity origin.
		PoseStack pose = new PoseStack();
		float visualScale = 1.45F;
		if (!Float.isFinite(visualScale)) return Map.of();
		pose.m_85841_(visualScale, visualScale, visualScale);

		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null
				&& entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// When riding a living vehicle, body yaw follows the vehicle and the head offset is
		// wrapped and clamped to ±85; past 50 degrees (2500 is 50 squared) the body turns a
		// further fifth. Example: head 100, vehicle 0 gives clamped 85, body 15, then 32, net head
		// yaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity) {
			LivingEntity vehicle = (LivingEntity) entity.m_20202_();
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				// The offset along the bed direction is m_20236_ for the standing pose minus 0.1.
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				pose.m_252880_(-bed.m_122429_() * offset, 0.0F, -bed.m_122431_() * offset);
			}
		}
		// Goes through the overridden applyRotations, so sampled frames use the same ultimate
		// visual yaw as the drawn model.
		this.applyRotations(entity, pose, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are evaluated here only when no IK pose exists; otherwise bones keep their
		// current state.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				// Limb swing is tripled when m_6162_ is true, and limb amount is capped at 1.
				if (entity.m_6162_()) limbSwing *= 3.0F;
				limbAmount = Math.min(1.0F, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving means the mean of |x| and |z| velocity reaches the threshold with nonzero
			// limb amount; x 0.02, z 0 gives 0.01.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F
					>= this.getMotionAnimThreshold(entity) && limbAmount != 0.0F;
			AnimationState<SpiderMothSummonEntity> state = new AnimationState<>(entity, limbSwing, limbAmount,
					partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Yaw and pitch are negated before they are handed to the animation data.
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// The 0.01 lift is applied after rotation and animation, so every bone frame includes it.
		pose.m_252880_(0.0F, 0.01F, 0.0F);

		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(pose, origin);
		// The whole-model frame is stored under MODEL_FRAME only when all its values are finite.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		var requested = GeckoRendererSources.requestedBones(rawEntity);
		var selected = GeckoRendererSources.selectedHierarchy(source.topLevelBones(), requested, GeoBone::getName,
				GeoBone::getChildBones);
		// The 1024-frame cap is shared across all top-level bones.
		for (GeoBone top : source.topLevelBones())
			if (result.size() < 1024)
				geckoRendererWalk(pose, top, origin, result, 0, requested, selected);
		return Map.copyOf(result);
	}

	private static void geckoRendererWalk(PoseStack pose, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth, Set<String> requested,
			Set<?> selected) {
		// Stops at 1024 frames or depth beyond 128, and skips bones outside the selected
		// hierarchy; a null selection allows every bone.
		if (result.size() >= 1024
				|| depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Push and pop sit in try/finally, so early returns inside the loop still leave the stack
		// balanced.
		pose.m_85836_();
		try {
			// Translate, pivot, rotate and scale run in that order, and the frame is read before
			// moving away from the pivot, so its position is the bone's pivot.
			RenderUtils.translateMatrixToBone(pose, bone);
			RenderUtils.translateToPivotPoint(pose, bone);
			RenderUtils.rotateMatrixAroundBone(pose, bone);
			RenderUtils.scaleMatrixForBone(pose, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = pose.m_85850_().m_252922_();
				// Transforming the unit points and subtracting the transformed origin gives each
				// axis with scale kept; a bone scaled 2 on x yields an x axis of length 2.
				var p = m.transformPosition(new Vector3f());
				var x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				var y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				var z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(p.x(), p.y(), p.z()),
						new Vec3(x.x() - p.x(), x.y() - p.y(), x.z() - p.z()),
						new Vec3(y.x() - p.x(), y.y() - p.y(), y.z() - p.z()),
						new Vec3(z.x() - p.x(), z.y() - p.y(), z.z() - p.z()));
				// Non-finite frames are dropped, and a repeated bone name overwrites the earlier
				// frame.
				if (frame.finite()) result.put(bone.getName(), frame);
			}
			// Children inherit the transform after it has moved away from the pivot.
			RenderUtils.translateAwayFromPivotPoint(pose, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) return;
				geckoRendererWalk(pose, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			pose.m_85849_();
		}
	}

	private float ultimateVisualYaw(SpiderMothSummonEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderMothSummonEntity entity, PoseStack stack, float age, float bodyYaw,
			float partialTick) {
		// Both live rendering and bone sampling replace the body yaw with the entity's sampled
		// visual yaw.
		super.applyRotations(entity, stack, age, ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderMothSummonEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// The previous values are saved so a nested actuallyRender restores its caller's state on
		// exit.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null, and the value returned is handed back to restoreDraw in finally.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// The flag is true when the type equals the m_110473_ type that getRenderType
				// picks for alpha below 255.
				if (mesh != null) gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red,
					green, blue, alpha);
			// Submission comes after GeckoLib's walk so every bone has been sampled first.
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay,
			float red, float green, float blue, float alpha) {
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		// When renderBone returns false, GeckoLib draws the bone's cubes instead.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue,
				alpha)) return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderMothSummonEntity entity) {
			double scale = 1.45D;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// Model bounds are scaled by the same 1.45 on all three axes.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
		}
		// Other entities get a zeroed three-element array.
		return new double[3];
	}

	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			// The previous mask comes back even if draw throws, so glow passes can nest.
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask)) return;
		// CubeGeometrySupport gets the first chance to draw the cube; GeckoLib draws it only when
		// that returns false.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha)) return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

	public static int bodyArgb(SpiderMothSummonEntity entity) {
		// Body colour is the entity's tint multiplied by EntityTint.draw.
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(SpiderMothSummonEntity entity) {
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(SpiderMothSummonEntity entity, float partial, int light) {
		Color original = super.getRenderColor(entity, partial, light);
		int tint = bodyArgb(entity);
		// A tint of -1, all four channels at 255, returns GeckoLib's colour unchanged; any other
		// tint is multiplied into it.
		if (tint == -1) return original;
		int result = EntityTint.multiply(original.argbInt(), tint);
		return new Color(result);
	}
}
