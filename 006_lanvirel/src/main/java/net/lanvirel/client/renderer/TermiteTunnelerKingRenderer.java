/*
 * Draws the termite tunneler king through GeckoLib at a fixed 9x scale, and tells other code where
 * its bones are in the world. ultimateSampleSeat and geckoRendererBones rebuild the pose a draw
 * would use on a fresh PoseStack: the scale, body yaw, sleeping offset, rotations and animation
 * state. They then walk the bone hierarchy to get world points or frames. During a draw,
 * actuallyRender sets per-call fields that renderCubesOfBone and renderCube read to choose between
 * a mesh capture, a shader bone cache and plain GeckoLib output. geckoGlowPass sets a mask texture
 * around a draw, which also turns off the capture and the cache.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.client.RiderBoneRenderer;
import net.lanvirel.entity.TermiteTunnelerKingEntity;
import net.lanvirel.entity.model.TermiteTunnelerKingModel;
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

public class TermiteTunnelerKingRenderer extends GeoEntityRenderer<TermiteTunnelerKingEntity>
		implements RiderBoneRenderer, GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Holds a value only while actuallyRender is inside a first-pass draw for which
	 * AnimatedWorldMesh.select found a mesh; outside that it holds whatever an enclosing call
	 * saved.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Set per draw by actuallyRender and restored after it; renderCubesOfBone reads it to try
	 * CubeGeometrySupport.renderBone first.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw; it blocks the mesh capture and the shader
	 * cache and filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;
	public TermiteTunnelerKingRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TermiteTunnelerKingModel());
		this.f_114477_ = 1.4F;
	}

	@Override
	public RenderType getRenderType(TermiteTunnelerKingEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the choice is left to GeckoLib; otherwise the render type comes
		// from m_110458_ with the entity's own texture from m_5478_, and the texture argument is
		// ignored.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return RenderType.m_110458_(m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, TermiteTunnelerKingEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// The 9 is written to both scale fields on every call; ultimateSampleSeat,
		// geckoRendererBones and geckoRendererDefaultBounds repeat it, so all four must change
		// together.
		float s = 9;
		this.scaleHeight = s;
		this.scaleWidth = s;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only when isReRender is false, so re-render passes add no
		// second factor; a value of 1 leaves the stack untouched.
		if (!isReRender && previewScale != 1.0F) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TermiteTunnelerKingEntity entityLivingBaseIn) {
		// Zero keeps GeckoLib's applyRotations from tipping the body over as the death time
		// advances.
		return 0.0F;
	}

	@Override
	public Vec3 ultimateSampleSeat(Entity rawEntity, float partialTick, String name) {
		// Returns null for other entity types and for a bone name the model lacks.
		if (!(rawEntity instanceof TermiteTunnelerKingEntity entity)) return null;
		// The result is unused; the call makes this entity's baked model current so that getBone
		// below searches it.
		getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		GeoBone b = getGeoModel().getBone(name).orElse(null);
		if (b == null) return null;
		PoseStack p = new PoseStack();
		float s = 9;
		if (!Float.isFinite(s)) return null;
		p.m_85841_(s, s, s);
		// Seated only when m_20159_ is true, m_20202_ is non-null and its shouldRiderSit returns
		// true.
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// On a living vehicle the body yaw follows the vehicle and the head offset is wrapped and
		// clamped to ±85. Past 50 degrees (50² = 2500) the body turns a further 20% toward the
		// head. For head 100 and vehicle 0: clamped 85, body 15 + 17 = 32, net head yaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeper is shifted against the bed direction by the standing eye height minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedOrientation = entity.m_21259_();
			if (bedOrientation != null) {
				float eyePos = entity.m_20236_(Pose.STANDING) - 0.1F;
				p.m_252880_(-bedOrientation.m_122429_() * eyePos, 0.0F, -bedOrientation.m_122431_() * eyePos);
			}
		}
		// The age argument is f_19797_ plus partialTick, so rotations driven by age stay smooth
		// between ticks.
		applyRotations(entity, p, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		float limbSwing = 0.0F;
		float limbSwingAmount = 0.0F;
		// Limb swing stays zero when seated or when m_6084_ is false; it is tripled when m_6162_
		// is true, and its amount is capped at 1.
		if (!shouldSit && entity.m_6084_()) {
			limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
			limbSwing = entity.f_267362_.m_267590_(partialTick);
			if (entity.m_6162_())
				limbSwing *= 3.0F;
			if (limbSwingAmount > 1.0F)
				limbSwingAmount = 1.0F;
		}
		float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
		Vec3 velocity = entity.m_20184_();
		// Movement counts when the mean of |x| and |z| velocity reaches the threshold, e.g. (0.04,
		// 0, -0.02) gives 0.03, and the swing amount is also nonzero.
		boolean hasAnimation = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
		AnimationState<TermiteTunnelerKingEntity> animationstate = new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, hasAnimation);
		animationstate.setData(DataTickets.TICK, entity.getTick(entity));
		animationstate.setData(DataTickets.ENTITY, entity);
		animationstate.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
		// These two calls run the animation on the model's shared bones, so the walk below reads
		// the same bone transforms a draw would.
		getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationstate::setData);
		getGeoModel().handleAnimations(entity, getInstanceId(entity), animationstate);
		// geckoRendererBones applies the same 0.01 lift, so seat points and bone frames agree.
		p.m_252880_(0, 0.01F, 0);
		ultimateToSeat(p, b, true);
		// The matrix translation is the seat's offset from the entity; it is added to the entity
		// position interpolated by partialTick.
		Vector3f pivot = p.m_85850_().m_252922_().transformPosition(new Vector3f());
		double lx = pivot.x, ly = pivot.y, lz = pivot.z;
		return new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) + lx, Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) + ly, Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) + lz);
	}

	/**
	 * Recurses to the root first, so ancestors apply in order from the root down. Each ancestor
	 * gets its full transform, but the target bone is only moved to its pivot, so the result is
	 * the pivot before the bone's own rotation and scale. It pushes nothing, so it changes p in
	 * place.
	 */
	private static void ultimateToSeat(PoseStack p, GeoBone b, boolean target) {
		if (b.getParent() != null) ultimateToSeat(p, b.getParent(), false);
		RenderUtils.translateMatrixToBone(p, b);
		RenderUtils.translateToPivotPoint(p, b);
		if (!target) {
			RenderUtils.rotateMatrixAroundBone(p, b);
			RenderUtils.scaleMatrixForBone(p, b);
			RenderUtils.translateAwayFromPivotPoint(p, b);
		}
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		// Other entity types get an empty map.
		if (!(rawEntity instanceof TermiteTunnelerKingEntity entity)) return Map.of();
		BakedGeoModel m = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		PoseStack p = new PoseStack();
		float s = 9;
		if (!Float.isFinite(s)) return Map.of();
		p.m_85841_(s, s, s);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85, 85);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F) bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedOrientation = entity.m_21259_();
			if (bedOrientation != null) {
				float eyePos = entity.m_20236_(Pose.STANDING) - 0.1F;
				p.m_252880_(-bedOrientation.m_122429_() * eyePos, 0.0F, -bedOrientation.m_122431_() * eyePos);
			}
		}
		applyRotations(entity, p, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// When hasEvaluatedIkPose reports true, the bones are read as they are, with no animation
		// pass.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbSwingAmount = 0.0F;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				if (limbSwingAmount > 1.0F)
					limbSwingAmount = 1.0F;
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			boolean hasAnimation = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2.0F >= getMotionAnimThreshold(entity) && limbSwingAmount != 0.0F;
			AnimationState<TermiteTunnelerKingEntity> animationstate = new AnimationState(entity, limbSwing, limbSwingAmount, partialTick, hasAnimation);
			animationstate.setData(DataTickets.TICK, entity.getTick(entity));
			animationstate.setData(DataTickets.ENTITY, entity);
			animationstate.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			getGeoModel().addAdditionalStateData(entity, getInstanceId(entity), animationstate::setData);
			getGeoModel().handleAnimations(entity, getInstanceId(entity), animationstate);
		}
		p.m_252880_(0, 0.01F, 0);
		Map<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 entityOrigin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(p, entityOrigin);
		// The model frame is stored under MODEL_FRAME only when all its values are finite.
		if (modelFrame.finite()) result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// A null requested set means every bone is recorded; a null selected set means no subtree
		// is pruned.
		Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(m.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone b : m.topLevelBones()) {
			// One cap of 1024 entries covers the model frame and all bones.
			if (result.size() >= 1024) break;
			geckoRendererWalk(p, b, entityOrigin, result, 0, requested, selected);
		}
		// Callers get an unmodifiable map.
		return Map.copyOf(result);
	}

	/**
	 * Stops at 1024 entries, below depth 128, or at a bone outside the selected set, which also
	 * skips that bone's children. The push and pop in finally keep p balanced on early return or
	 * exception.
	 */
	private static void geckoRendererWalk(PoseStack p, GeoBone b, Vec3 entityOrigin, Map<String, GeckoRendererBoneFrame> out, int depth, Set<String> requested, Set<?> selected) {
		if (out.size() >= 1024 || depth > 128 || selected != null && !selected.contains(b)) return;
		p.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(p, b);
			RenderUtils.translateToPivotPoint(p, b);
			RenderUtils.rotateMatrixAroundBone(p, b);
			RenderUtils.scaleMatrixForBone(p, b);
			// Only requested bones get a frame, but the walk still goes into unrequested children.
			// The axes are the transformed unit points minus the origin, so they carry the
			// rotation and the 9x scale and are not normalised.
			if (requested == null || requested.contains(b.getName())) {
				Matrix4f m = p.m_85850_().m_252922_();
				Vector3f origin = m.transformPosition(new Vector3f());
				Vector3f xPoint = m.transformPosition(new Vector3f(1, 0, 0));
				Vector3f yPoint = m.transformPosition(new Vector3f(0, 1, 0));
				Vector3f zPoint = m.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(entityOrigin.m_82520_(origin.x, origin.y, origin.z), new Vec3(xPoint.x - origin.x, xPoint.y - origin.y, xPoint.z - origin.z), new Vec3(yPoint.x - origin.x, yPoint.y - origin.y, yPoint.z - origin.z),
						new Vec3(zPoint.x - origin.x, zPoint.y - origin.y, zPoint.z - origin.z));
				if (frame.finite()) out.put(b.getName(), frame);
			}
			// This undoes the pivot offset before the children are walked, so each child starts
			// from its parent's frame.
			RenderUtils.translateAwayFromPivotPoint(p, b);
			for (GeoBone c : b.getChildBones()) {
				if (out.size() >= 1024) return;
				geckoRendererWalk(p, c, entityOrigin, out, depth + 1, requested, selected);
			}
		} finally {
			p.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TermiteTunnelerKingEntity animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		// The fields are saved here and restored in finally, so a nested draw leaves the outer
		// draw's state as it found it.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// Shader bone cache only outside glow passes and only with Iris entity buffers.
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; restoreDraw always gets back the value enterDraw returned.
		Entity ground = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			// A mesh is tried only on a first pass, when the mesh system is available, with a
			// render type and outside a glow pass.
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType, texture, bufferSource, alpha);
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// Submission comes after super.actuallyRender, which has sent every bone through
			// renderCubesOfBone to sample. The cast needs bufferSource to be a
			// MultiBufferSource.BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// While a capture runs, bones are only sampled into it and no vertices go to buffer.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		// If CubeGeometrySupport.renderBone returns false, the bone falls through to GeckoLib's
		// own cube drawing.
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get {0, 0, 0}.
		if (!(raw instanceof TermiteTunnelerKingEntity entity)) return new double[3];
		// Uses the same scale on all three axes, as preRender does.
		double scale = 9; // matches scaleHeight/scaleWidth
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	/**
	 * The previous mask is put back even if draw throws, so nested glow passes unwind correctly.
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
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// In a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
		// dropped. The rest go to CubeGeometrySupport first, and to GeckoLib only when that
		// returns false.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
