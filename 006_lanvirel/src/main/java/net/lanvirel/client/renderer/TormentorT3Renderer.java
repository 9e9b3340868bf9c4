/*
 * Draws the TormentorT3 entity through GeckoLib, and also reports its bone poses and default
 * bounds to other code through the two source interfaces. For drawing, it picks a render type from
 * the alpha of the body tint and scales the model by the factor from
 * TinyTormentorProcedure.execute. In actuallyRender it may send cubes into an AnimatedWorldMesh
 * capture instead of the vertex buffer. The three fields are per-draw state: each is saved, set
 * and then restored in a finally block, so nested calls and re-render calls see their own values.
 * geckoRendererBones repeats the pose steps on a fresh PoseStack to build a world-space frame for
 * each bone.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.entity.TormentorT3Entity;
import net.lanvirel.entity.model.TormentorT3Model;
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

public class TormentorT3Renderer extends GeoEntityRenderer<TormentorT3Entity> implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only during a non-re-render actuallyRender call in which AnimatedWorldMesh.select
	 * returned a mesh; while it is set, renderCubesOfBone samples bones into it instead of
	 * emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only while a first-pass draw with a render type, outside a glow pass, finds
	 * usesIrisEntityBuffers true; it lets CubeGeometrySupport.renderBone handle whole bones.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only inside geckoGlowPass; while it is set, the mesh capture and the shader bone
	 * cache are skipped, and so are cubes that GlowMaskSupport reports as not visible.
	 */
	private ResourceLocation geckoGlowMask;
	public TormentorT3Renderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorT3Model());
		this.f_114477_ = 0f;
	}

	@Override
	public RenderType getRenderType(TormentorT3Entity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ holds, GeckoLib chooses. Otherwise the top byte of bodyArgb decides: a
		// tint of 0x80FFFFFF gives 0x80 < 0xFF and selects m_110473_, while any 0xFF alpha selects
		// m_110458_.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		if (((bodyArgb(animatable) >>> 24) & 0xFF) < 0xFF)
			return RenderType.m_110473_(this.m_5478_(animatable));
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorT3Entity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		// One factor feeds both scale fields, so height and width stay in proportion; it is read
		// anew on every frame.
		float factor = (float) TinyTormentorProcedure.execute();
		this.scaleHeight = factor;
		this.scaleWidth = factor;
		float gckCanvas = entity.geckoPreviewScale();
		// The preview scale is skipped on re-render passes and when it is exactly 1.
		if (!isReRender && gckCanvas != 1.0f)
			poseStack.m_85841_(gckCanvas, gckCanvas, gckCanvas);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorT3Entity entityLivingBaseIn) {
		return 0.0F;
	}

	@Override
	public java.util.Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types get an empty immutable map.
		if (!(rawEntity instanceof TormentorT3Entity entity))
			return java.util.Map.of();
		var sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// A fresh stack makes every frame relative to the entity origin; the interpolated world
		// position is added per bone later.
		PoseStack stack = new PoseStack();
		entity.m_9236_();
		double metadataX = entity.m_20185_();
		double metadataY = entity.m_20186_();
		double metadataZ = entity.m_20189_();
		float metadataScale = (float) TinyTormentorProcedure.execute();
		// A NaN or infinite scale would spoil every frame, so the method returns no bones at all.
		if (!Float.isFinite(metadataScale))
			return java.util.Map.of();
		stack.m_85841_(metadataScale, metadataScale, metadataScale);
		boolean metadataSitting = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float metadataBodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float metadataHeadYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float metadataNetHeadYaw = metadataHeadYaw - metadataBodyYaw;
		// When sitting on a LivingEntity, body yaw follows the mount and the head offset is
		// clamped to ±85. Example: head 100 and mount 0 give net 100, clamped to 85, so body is
		// 15; 85² = 7225 > 2500 adds 17, giving body 32 and net head yaw 68.
		if (metadataSitting && entity.m_20202_() instanceof LivingEntity metadataRidden) {
			metadataBodyYaw = Mth.m_14189_(partialTick, metadataRidden.f_20884_, metadataRidden.f_20883_);
			float metadataNetYaw = Mth.m_14177_(metadataHeadYaw - metadataBodyYaw);
			float metadataClamped = Mth.m_14036_(metadataNetYaw, -85f, 85f);
			metadataBodyYaw = metadataHeadYaw - metadataClamped;
			if (metadataClamped * metadataClamped > 2500f)
				metadataBodyYaw += metadataClamped * 0.2f;
			metadataNetHeadYaw = metadataHeadYaw - metadataBodyYaw;
		}
		// When sleeping with a known bed direction, the stack shifts against that direction's x
		// and z by the standing eye height minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction metadataBedDirection = entity.m_21259_();
			if (metadataBedDirection != null) {
				float metadataEyeOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				stack.m_252880_(-metadataBedDirection.m_122429_() * metadataEyeOffset,
						0.0F, -metadataBedDirection.m_122431_() * metadataEyeOffset);
			}
		}
		this.applyRotations(entity, stack, entity.f_19797_ + partialTick, metadataBodyYaw, partialTick);
		// Animation runs here only when hasEvaluatedIkPose is false; otherwise the bones keep the
		// pose they already have.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float metadataLimbSwing = 0f;
			float metadataLimbSwingAmount = 0f;
			// Limb values stay zero while sitting or when m_6084_ is false; m_6162_ triples the
			// swing, and the amount is capped at 1.
			if (!metadataSitting && entity.m_6084_()) {
				metadataLimbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				metadataLimbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					metadataLimbSwing *= 3.0F;
				metadataLimbSwingAmount = Math.min(1.0F, metadataLimbSwingAmount);
			}
			float metadataHeadPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 metadataVelocity = entity.m_20184_();
			// Moving means the mean of |x| and |z| velocity reaches the threshold and the swing
			// amount is non-zero. For example, velocity (0.02, 0, -0.04) averages 0.03.
			boolean geoIsMoving = (float) (Math.abs(metadataVelocity.f_82479_) + Math.abs(metadataVelocity.f_82481_))
					/ 2F >= getMotionAnimThreshold(entity) && metadataLimbSwingAmount != 0.0F;
			AnimationState<TormentorT3Entity> metadataState = new AnimationState<>(entity, metadataLimbSwing, metadataLimbSwingAmount, partialTick, geoIsMoving);
			metadataState.setData(DataTickets.TICK, entity.getTick(entity));
			metadataState.setData(DataTickets.ENTITY, entity);
			metadataState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(metadataSitting, entity.m_6162_(), -metadataNetHeadYaw, -metadataHeadPitch));
			// The extra state data must be added before handleAnimations, which poses the bones
			// that the walk below reads.
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), metadataState::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), metadataState);
		}
		// This 0.01 lift happens before any frame is taken, so it shifts the model frame and every
		// bone.
		stack.m_252880_(0.0F, 0.01F, 0.0F);
		java.util.LinkedHashMap<String, GeckoRendererBoneFrame> metadataBones = new java.util.LinkedHashMap<>();
		// Interpolates from the previous position fields to the coordinates read above.
		Vec3 metadataWorld = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, metadataX),
				Mth.m_14139_(partialTick, entity.f_19791_, metadataY),
				Mth.m_14139_(partialTick, entity.f_19792_, metadataZ));
		GeckoRendererBoneFrame metadatModelFrame = GeckoRendererSources.modelFrame(stack, metadataWorld);
		// Non-finite frames are dropped here and per bone, so a single bad value does not reach
		// callers.
		if (metadatModelFrame.finite())
			metadataBones.put(GeckoRendererSources.MODEL_FRAME, metadatModelFrame);
		java.util.Set<String> metadataRequestedBones = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<?> metadataSelectedBones = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), metadataRequestedBones, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone metadataTop : sourceModel.topLevelBones()) {
			// The 1024 cap includes the model frame entry.
			if (metadataBones.size() >= 1024)
				break;
			geckoRendererWalk(stack, metadataTop, metadataWorld, metadataBones, 0, metadataRequestedBones, metadataSelectedBones);
		}
		// Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
		// insertion order of the LinkedHashMap is not kept.
		return java.util.Map.copyOf(metadataBones);
	}

	// Walks the bone tree, recording world-space frames for requested bones (at most 1024, depth 128).
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 metadataWorld, java.util.Map<String, GeckoRendererBoneFrame> metadataBones, int metadataBoneDepth,
			java.util.Set<String> metadataRequestedBones, java.util.Set<?> metadataSelectedBones) {
		// A null selected set prunes nothing. A selected but unrequested bone is still entered, so
		// that its requested descendants get correct transforms.
		if (metadataBones.size() >= 1024 || metadataBoneDepth > 128 || metadataSelectedBones != null && !metadataSelectedBones.contains(bone))
			return;
		// Push and pop are paired through finally, so an exception cannot leave the shared stack
		// unbalanced for sibling bones.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			// A null requested set records every bone reached. The frame is taken before
			// translateAwayFromPivotPoint, so its origin is the bone's pivot.
			if (metadataRequestedBones == null || metadataRequestedBones.contains(bone.getName())) {
				Matrix4f metadataPose = stack.m_85850_().m_252922_();
				// Transforming the origin and the three unit-axis ends, then subtracting, gives
				// axis vectors that carry the bone's rotation and scale; a bone scaled by 2 yields
				// axes of length 2.
				Vector3f metadata3Position = metadataPose.transformPosition(new Vector3f());
				Vector3f metadata3XEnd = metadataPose.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f metadata3YEnd = metadataPose.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f metadata3ZEnd = metadataPose.transformPosition(new Vector3f(0F, 0F, 1F));
				GeckoRendererBoneFrame metadataBone = new GeckoRendererBoneFrame(
						metadataWorld.m_82520_(metadata3Position.x, metadata3Position.y, metadata3Position.z),
						new Vec3(metadata3XEnd.x - metadata3Position.x, metadata3XEnd.y - metadata3Position.y, metadata3XEnd.z - metadata3Position.z),
						new Vec3(metadata3YEnd.x - metadata3Position.x, metadata3YEnd.y - metadata3Position.y, metadata3YEnd.z - metadata3Position.z),
						new Vec3(metadata3ZEnd.x - metadata3Position.x, metadata3ZEnd.y - metadata3Position.y, metadata3ZEnd.z - metadata3Position.z));
				if (metadataBone.finite())
					metadataBones.put(bone.getName(), metadataBone);
			}
			// Children build on this bone's transform with the pivot offset undone.
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone metadataChild : bone.getChildBones()) {
				if (metadataBones.size() < 1024)
					geckoRendererWalk(stack, metadataChild, metadataWorld, metadataBones, metadataBoneDepth + 1, metadataRequestedBones, metadataSelectedBones);
			}
		} finally {
			stack.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack stack, TormentorT3Entity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay, float red, float green, float blue, float alpha) {
		// The outer state is kept in locals and restored in finally, so a nested draw cannot leak
		// its capture or cache flag into the outer one.
		AnimatedWorldMesh.Capture parent = gpuCapture;
		gpuCapture = null;
		boolean parentShaderCache = useShaderBoneCache;
		useShaderBoneCache = !reRender && type != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; whatever enterDraw returns is handed back to restoreDraw.
		Entity groundEntity = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			// During the super call, renderCubesOfBone samples into the capture; the capture is
			// submitted only after every bone has been visited.
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			if (gpuCapture != null)
				gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			gpuCapture = parent;
			useShaderBoneCache = parentShaderCache;
			AnimationGroundSupport.restoreDraw(groundEntity);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// Order of preference: mesh capture sampling, then the shader bone cache, then the
		// GeckoLib cube drawing. A false return from renderBone falls through.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, stack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity rawEntity) {
		if (!(rawEntity instanceof TormentorT3Entity entity))
			return new double[3];
		entity.m_9236_();
		entity.m_20185_();
		entity.m_20186_();
		entity.m_20189_();
		double boundsScale = TinyTormentorProcedure.execute();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// Scaled on all three axes by the same factor that preRender uses for drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), boundsScale, boundsScale, boundsScale);
	}

	/**
	 * The previous mask comes back even if draw throws, so nested glow passes unwind in order.
	 */
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		ResourceLocation parent = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = parent;
		}
	}

	@Override
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result from CubeGeometrySupport.render means the cube has been drawn, and the
		// GeckoLib path is skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}

	public static int bodyArgb(TormentorT3Entity entity) {
		// The entity tint is multiplied by EntityTint.draw; glowArgb below uses EntityTint.draw
		// alone and ignores the entity.
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorT3Entity entity) {
		return EntityTint.draw;
	}

	@Override
	public software.bernie.geckolib.core.object.Color getRenderColor(TormentorT3Entity entity, float partialTick, int packedLight) {
		Color base = super.getRenderColor(entity, partialTick, packedLight);
		int tint = bodyArgb(entity);
		// An opaque white tint leaves the base colour as it is; any other tint is multiplied into
		// it.
		if (tint == 0xFFFFFFFF)
			return base;
		int tinted = EntityTint.multiply(base.argbInt(), tint);
		return new Color(tinted);
	}

}
