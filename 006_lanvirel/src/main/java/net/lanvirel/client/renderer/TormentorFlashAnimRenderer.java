/*
 * Renders a GeckoLib entity model at a fixed scale of 8 and gives other code per-bone world-space
 * frames and default model bounds through the two implemented interfaces. During a draw,
 * actuallyRender sets per-pass fields that renderCubesOfBone and renderCube read to pick a path:
 * sampling bones into an AnimatedWorldMesh capture, the shader bone cache, or GeckoLib's normal
 * cube output. geckoGlowPass sets a mask while a runnable runs, which turns off the capture and
 * cache paths and makes renderCube skip cubes the mask hides. Every method that changes these
 * fields restores the old values in a finally block, so nested or failing passes leave the outer
 * state as it was.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.TormentorFlashAnimEntity;
import net.lanvirel.entity.model.TormentorFlashAnimModel;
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

public class TormentorFlashAnimRenderer extends GeoEntityRenderer<TormentorFlashAnimEntity>
        implements GeckoRendererBoneSource, GeckoRendererBoundsSource {

	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, bones are sampled
	 * instead of emitting vertices.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * Meaningful only during actuallyRender, which sets it per pass and restores the outer value
	 * afterwards.
	 */
	private boolean useShaderBoneCache;
	/**
	 * Set only for the duration of geckoGlowPass; null means no glow filtering.
	 */
	private net.minecraft.resources.ResourceLocation geckoGlowMask;

	public TormentorFlashAnimRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new TormentorFlashAnimModel());
		this.f_114477_ = 20f;
	}

	@Override
	public RenderType getRenderType(TormentorFlashAnimEntity animatable, net.minecraft.resources.ResourceLocation texture, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ returns false, the type is built from this renderer's own texture and the
		// texture argument is ignored; otherwise GeckoLib's default choice applies.
		if (!animatable.m_20145_())
			return RenderType.m_110458_(this.m_5478_(animatable));
		return super.getRenderType(animatable, texture, bufferSource, partialTick);
	}

	@Override
	public void preRender(PoseStack poseStack, TormentorFlashAnimEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The same scale of 8 is used in geckoRendererBones and geckoRendererDefaultBounds, so the
		// three must change together to keep frames and bounds matching the drawn model.
		float modelScale = 8F;
		this.scaleHeight = modelScale;
		this.scaleWidth = modelScale;
		float previewScale = entity.geckoPreviewScale();
		// The preview scale is applied only on the primary render, and a value of exactly 1 needs
		// no transform.
		if (!isReRender && previewScale != 1F)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(TormentorFlashAnimEntity entityLivingBaseIn) {
		// Zero stops GeckoLib from adding its dying rotation in applyRotations.
		return 0F;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity raw, float partialTick) {
		// Other entity types get an empty map rather than an error.
		if (!(raw instanceof TormentorFlashAnimEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// A fresh stack keeps bone positions relative to modelOrigin instead of the camera
		// transform used for drawing.
		PoseStack m = new PoseStack();
		float modelScale = 8F;
		if (!Float.isFinite(modelScale))
			return Map.of();
		m.m_85841_(modelScale, modelScale, modelScale);
		boolean shouldSit = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// Riding a living vehicle: the head offset from the vehicle's body yaw is wrapped, clamped
		// to plus or minus 85, and nudged by a fifth when its size exceeds 50. Example: head 100,
		// vehicle 0 gives clamped 85, body 15, then 15 + 17 = 32, so netHeadYaw is 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float wrapped = Mth.m_14177_(headYaw - bodyYaw);
			float clamped = Mth.m_14036_(wrapped, -85.0F, 85.0F);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500.0F)
				bodyYaw += clamped * 0.2F;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping pose shifts the model against the bed direction's x and z steps by the
		// m_20236_ value for the standing pose minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction direction = entity.m_21259_();
			if (direction != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1F;
				m.m_252880_((-direction.m_122429_() * offset), 0.0F, (-direction.m_122431_() * offset));
			}
		}
		// Age plus partialTick is passed so the rotations match those of the drawn frame.
		this.applyRotations(entity, m, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Animations are only evaluated here when no IK pose exists yet; otherwise the bones keep
		// the pose already set on them.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0.0F;
			float limbAmount = 0.0F;
			// Limb values stay zero while sitting or when m_6084_ is false; swing is tripled when
			// m_6162_ is true and amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3F;
				if (limbAmount > 1F)
					limbAmount = 1F;
			}
			float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Mean of the absolute x and z velocity, e.g. (0.1, -0.3) gives 0.2; moving also
			// requires a nonzero limbAmount.
			float speed = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2F;
			boolean isMoving = speed >= getMotionAnimThreshold(entity) && limbAmount != 0;
			AnimationState<TormentorFlashAnimEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, isMoving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are passed negated.
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -pitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// Matches the 0.01 vertical lift GeckoLib applies before drawing bones, so frames line up
		// with the rendered mesh.
		m.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> frames = new LinkedHashMap<>();
		Vec3 modelOrigin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(m, modelOrigin);
		// Non-finite frames are dropped rather than stored.
		if (modelFrame.finite())
			frames.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(raw);
		// A null selection places no limit on the walk.
		java.util.Set<?> selection = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			// The 1024 cap counts every entry, including the model frame.
			if (frames.size() >= 1024)
				break;
			geckoRendererWalk(m, bone, modelOrigin, frames, 0, requested, selection);
		}
		return Map.copyOf(frames);
	}

	private static void geckoRendererWalk(PoseStack matrix, GeoBone bone, Vec3 modelOrigin,
			Map<String, GeckoRendererBoneFrame> frames, int depth, java.util.Set<String> requested, java.util.Set<?> selection) {
		// A bone outside the selection is skipped together with all of its children; depth over
		// 128 also stops descent.
		if (frames.size() >= 1024 || depth > 128
				|| selection != null && !selection.contains(bone))
			return;
		// Each push is paired with the pop in finally, so an exception cannot leave the stack
		// unbalanced.
		matrix.m_85836_();
		try {
			// Same transform order as GeckoLib's recursive bone render, so frames follow the drawn
			// geometry.
			RenderUtils.translateMatrixToBone(matrix, bone);
			RenderUtils.translateToPivotPoint(matrix, bone);
			RenderUtils.rotateMatrixAroundBone(matrix, bone);
			RenderUtils.scaleMatrixForBone(matrix, bone);
			// A null request set records every bone reached.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f entry = matrix.m_85850_().m_252922_();
				// Axes are found by transforming unit points and subtracting the origin, so they
				// keep rotation and scale but not translation; with only the scale of 8, x becomes
				// (8, 0, 0).
				Vector3f origin = entry.transformPosition(new Vector3f());
				Vector3f x = entry.transformPosition(new Vector3f(1F, 0F, 0F));
				Vector3f y = entry.transformPosition(new Vector3f(0F, 1F, 0F));
				Vector3f z = entry.transformPosition(new Vector3f(0F, 0F, 1F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						modelOrigin.m_82520_(origin.x, origin.y, origin.z),
						new Vec3(x.x - origin.x, x.y - origin.y, x.z - origin.z),
						new Vec3(y.x - origin.x, y.y - origin.y, y.z - origin.z),
						new Vec3(z.x - origin.x, z.y - origin.y, z.z - origin.z));
				if (frame.finite())
					frames.put(bone.getName(), frame);
			}
			// Undoing the pivot before the children keeps their transforms relative to this bone,
			// as in GeckoLib's own walk.
			RenderUtils.translateAwayFromPivotPoint(matrix, bone);
			for (GeoBone child : bone.getChildBones()) {
				// Stops the loop once the cap is hit mid-recursion.
				if (frames.size() >= 1024)
					return;
				geckoRendererWalk(matrix, child, modelOrigin, frames, depth + 1, requested, selection);
			}
		} finally {
			matrix.m_85849_();
		}
	}

	@Override
	public void actuallyRender(PoseStack poseStack, TormentorFlashAnimEntity animatable, BakedGeoModel model,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// The outer values are saved so nested renders, such as a glow pass, restore them in
		// finally.
		AnimatedWorldMesh.Capture previous = gpuCapture;
		gpuCapture = null;
		boolean previousShaderCache = useShaderBoneCache;
		// The cache is used only on a primary render with a render type, outside a glow pass, and
		// when AnimatedWorldMesh.usesIrisEntityBuffers() is true.
		useShaderBoneCache = !isReRender && renderType != null && geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-renders pass null; whatever enterDraw returns must go back to restoreDraw.
		Entity ride = AnimationGroundSupport.enterDraw(isReRender ? null : animatable);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(animatable);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, animatable, renderType,
						texture, bufferSource, alpha);
				// The second argument is true when the render type equals RenderType.m_110473_ for
				// this texture.
				if (mesh != null)
					gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == RenderType.m_110473_(texture));
			}
			super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
					partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			// By now super has walked the bones and renderCubesOfBone has sampled them; submitting
			// requires bufferSource to be a MultiBufferSource.BufferSource.
			if (gpuCapture != null)
				gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight,
						packedOverlay, red, green, blue, alpha);
		} finally {
			gpuCapture = previous;
			useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ride);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Precedence: capture first, then the shader cache if renderBone reports it handled the
		// bone, then GeckoLib's default output.
		if (gpuCapture != null) {
			gpuCapture.sample(bone, poseStack);
			return;
		}
		if (useShaderBoneCache && CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get a zero-filled array of length three.
		if (!(raw instanceof TormentorFlashAnimEntity entity))
			return new double[3];
		double modelScale = 8D;
		BakedGeoModel baked = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(baked), modelScale, modelScale, modelScale);
	}

	public void geckoGlowPass(ResourceLocation mask, Runnable pass) {
		// The previous mask is restored even if the pass throws, so nested passes leave the outer
		// mask in place.
		net.minecraft.resources.ResourceLocation previous = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			pass.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Cubes the mask reports as not visible are skipped before any output path.
		if (geckoGlowMask != null && !GlowMaskSupport.visible(cube, geckoGlowMask))
			return;
		// A true result from CubeGeometrySupport.render means the cube was already written.
		if (CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			return;
		super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
