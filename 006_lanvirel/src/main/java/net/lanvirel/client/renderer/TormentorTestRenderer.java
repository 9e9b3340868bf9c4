/*
 * Draws the tormentor test entity through GeckoLib, and also rebuilds its animated pose off-screen
 * to give other code per-bone world frames and default bounds. Both the draw path (preRender) and
 * the frame path (geckoRendererBones) take one uniform scale from
 * TinyTormentorProcedure.execute(). actuallyRender sets per-draw state (gpuCapture,
 * useShaderBoneCache) that renderCubesOfBone reads, and restores the earlier values when it ends.
 * geckoGlowPass sets geckoGlowMask the same way around a draw callback, and renderCube and
 * actuallyRender check it. The tint from bodyArgb picks the render type and multiplies the vertex
 * colour.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorTestEntity;
import net.lanvirel.entity.model.TormentorTestModel;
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

public class TormentorTestRenderer extends GeoEntityRenderer<TormentorTestEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside an actuallyRender first pass where AnimatedWorldMesh selected a mesh;
	 * while set, bones are sampled into it instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only for a first pass with a render type, no glow mask and Iris entity buffers in use;
	 * lets CubeGeometrySupport.renderBone draw whole bones.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its callback; it turns off GPU capture and the bone
	 * cache and filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;

	public TormentorTestRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorTestModel());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(TormentorTestEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		// Unsigned shift reads the alpha byte without sign trouble: 0x80FFFFFF gives 128, below
		// 255, so the m_110473_ type is used; 0xFFFFFFFF gives 255 and falls through to m_110458_.
		if (bodyArgb(animatable) >>> 24 < 255)
			return RenderType.m_110473_(m_5478_(animatable));
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorTestEntity entity, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue,
			float alpha) {
		double scale;
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		scale = (double) TinyTormentorProcedure.execute();
		// Refreshed every frame so GeckoLib applies the procedure's current scale to both axes.
		this.scaleHeight = (float) scale;
		this.scaleWidth = (float) scale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the first pass, so re-render passes do not multiply
		// it in again.
		if (!isReRender && previewScale != 1.0f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorTestEntity entityLivingBaseIn) {
		// A zero maximum means GeckoLib's death rotation tilts the model by nothing.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Any other entity type yields an empty map.
		if (!(rawEntity instanceof TormentorTestEntity entity)) {
			return Map.of();
		}
		BakedGeoModel boneModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack source = new PoseStack();
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		float visualScale = (float) TinyTormentorProcedure.execute();
		// A NaN or infinite scale would spoil every matrix below, so no frames are produced.
		if (!Float.isFinite(visualScale)) {
			return Map.of();
		}
		source.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null
				&& entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding a living vehicle: the body follows the vehicle, clamped to 85 degrees of the
		// head. Example: head 100, vehicle body 0 gives clamp 85, body 15; 85² = 7225 > 2500 adds
		// 17, so body 32 and netHeadYaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clampedYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85.0F, 85.0F);
			bodyYaw = headYaw - clampedYaw;
			if (clampedYaw * clampedYaw > 2500.0F) {
				bodyYaw += clampedYaw * 0.2F;
			}
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				// The origin moves against the bed direction by m_20236_ for STANDING, less 0.1.
				float eyeOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				source.m_252880_(-bedDirection.m_122429_() * eyeOffset, 0.0F, -bedDirection.m_122431_() * eyeOffset);
			}
		}
		applyRotations(entity, source, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations run here only when no IK pose has been evaluated; otherwise the bones are
		// read as they stand.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbSwingAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3.0F;
				}
				// The swing amount is capped at 1 before it feeds isMoving and the animation
				// state.
				if (limbSwingAmount > 1.0F) {
					limbSwingAmount = 1.0F;
				}
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 entityMotion = entity.m_20184_();
			// Moving means the mean of |x| and |z| motion reaches the threshold, e.g. 0.03 and
			// 0.01 average 0.02, and the swing amount is non-zero.
			boolean isMoving = (float) (Math.abs(entityMotion.f_82479_) + Math.abs(entityMotion.f_82481_)) / 2.0F >= this
					.getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
			AnimationState<TormentorTestEntity> state = new AnimationState(entity, limbSwing, limbSwingAmount,
					partialTick, isMoving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// The small lift is applied after rotations and animation, so it shifts the model frame
		// and every bone frame alike.
		source.m_252880_(0.0F, 0.01F, 0.0F);
		Map<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		// Bone positions come out relative to the entity, so the interpolated origin is added to
		// place frames in world space.
		Vec3 entityOrigin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(source, entityOrigin);
		if (modelFrame.finite()) {
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// Narrows which bones the walk enters; a null set lets every bone through, as the check in
		// geckoRendererWalk shows.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(boneModel.topLevelBones(), requested,
				GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : boneModel.topLevelBones()) {
			// The frame count is capped at 1024 here and again inside the walk.
			if (frames.size() >= 1024) {
				break;
			}
			geckoRendererWalk(source, bone, entityOrigin, frames, 0, requested, selected);
		}
		return Map.copyOf(frames);
	}

	/**
	 * Depth-first walk that pushes the stack for each bone, applies GeckoLib's bone transforms in
	 * render order, records a frame if the bone was requested, then recurses. The finally pop
	 * keeps the stack balanced even when a child throws, and depth beyond 128 stops recursion.
	 */
	private static void geckoRendererWalk(PoseStack source, GeoBone bone, Vec3 entityOrigin,
			Map<String, GeckoRendererBoneFrame> frames, int depth, Set<String> requested,
			Set<?> selected) {
		if (frames.size() >= 1024 || depth > 128
				|| selected != null && !selected.contains(bone)) {
			return;
		}
		source.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(source, bone);
			RenderUtils.translateToPivotPoint(source, bone);
			RenderUtils.rotateMatrixAroundBone(source, bone);
			RenderUtils.scaleMatrixForBone(source, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f matrix = source.m_85850_().m_252922_();
				// Axes are transformed unit points minus the origin, so they keep the bone's
				// scale: a bone scaled by 2 gets an x axis of length 2.
				Vector3f origin = matrix.transformPosition(new Vector3f());
				Vector3f x = matrix.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = matrix.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = matrix.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						entityOrigin.m_82520_(origin.x, origin.y, origin.z),
						new Vec3(x.x - origin.x, x.y - origin.y, x.z - origin.z),
						new Vec3(y.x - origin.x, y.y - origin.y, y.z - origin.z),
						new Vec3(z.x - origin.x, z.y - origin.y, z.z - origin.z));
				// Frames with NaN or infinite parts are dropped, not stored.
				if (frame.finite()) {
					frames.put(bone.getName(), frame);
				}
			}
			// Undoing the pivot before the children lets each child start from its parent's space,
			// as in GeckoLib's own draw.
			RenderUtils.translateAwayFromPivotPoint(source, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (frames.size() >= 1024) {
					break;
				}
				geckoRendererWalk(source, child, entityOrigin, frames, depth + 1, requested, selected);
			}
		} finally {
			source.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorTestEntity animatable, BakedGeoModel model,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green,
			float blue, float alpha) {
		// Earlier values are saved and restored in finally, so a nested or failing draw cannot
		// leave capture or cache state behind.
		AnimatedWorldMesh.Capture previousCapture = gpuCapture;
		gpuCapture = null;
		var previousUseShaderBoneCache = useShaderBoneCache;
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null, so only the first pass registers a ground entity.
		Entity previousGroundEntity = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(animatable);
				var mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null) {
					// The flag is true when the chosen render type equals the m_110473_ type for
					// this texture, the branch getRenderType takes for alpha below 255.
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
					partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submitted after super so every bone has been sampled first; bufferSource must be a
			// MultiBufferSource.BufferSource here or the cast fails.
			if (gpuCapture != null) {
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight,
						packedOverlay, red, green, blue, alpha);
			}
		} finally {
			gpuCapture = previousCapture;
			useShaderBoneCache = previousUseShaderBoneCache;
			AnimationGroundSupport.restoreDraw(previousGroundEntity);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// Order is capture first, then the shader bone cache when renderBone reports it drew, then
		// GeckoLib's default.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight,
				packedOverlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof TormentorTestEntity entity)) {
			// Other entity types get three zeros.
			return new double[3];
		}
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double scale = TinyTormentorProcedure.execute();
		BakedGeoModel bakedModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Model bounds are scaled by the same procedure value on all three axes.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(bakedModel), scale, scale, scale);
	}

	public void geckoGlowPass(ResourceLocation mask, Runnable draw) {
		// Restoring the prior mask lets glow passes nest and unwind.
		var previous = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			draw.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// With a mask active, cubes GlowMaskSupport marks invisible are skipped entirely.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask)) {
			return;
		}
		// CubeGeometrySupport.render returning true means the cube was drawn and GeckoLib's path
		// is skipped.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha)) {
			return;
		}
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public static int bodyArgb(TormentorTestEntity entity) {
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorTestEntity entity) {
		// Ignores the entity and returns EntityTint.draw alone.
		return EntityTint.draw;
	}

	@Override
	public Color getRenderColor(TormentorTestEntity animatable, float partialTick, int packedLight) {
		Color original = super.getRenderColor(animatable, partialTick, packedLight);
		int body = bodyArgb(animatable);
		// Opaque white means no tint, so GeckoLib's colour is kept unchanged.
		if (body == 0xffffffff)
			return original;
		return new Color(EntityTint.multiply(original.argbInt(), body));
	}
}
