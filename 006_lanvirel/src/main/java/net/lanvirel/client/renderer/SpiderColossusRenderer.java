/*
 * Renders the spider colossus through GeckoLib at a fixed scale of 6. It can also rebuild the same
 * animated pose on a new PoseStack to answer queries: the world position of a named seat bone,
 * per-bone coordinate frames and model bounds. The query paths replay the seated body yaw, the
 * sleeping offset, applyRotations and animation handling used when drawing, so their results
 * follow the drawn model. applyRotations adds a per-entity terrain tilt and a rotation about a
 * pivot taken from the largest top-level bone. Drawing sets per-call fields (a GPU capture, a
 * shader bone cache flag and a glow mask) that the cube and bone hooks read, and restores them
 * afterwards.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lanvirel.client.RiderBoneRenderer;
import net.lanvirel.client.UltimateModelRotation;
import net.lanvirel.entity.SpiderColossusEntity;
import net.lanvirel.entity.layer.SpiderColossusLayer;
import net.lanvirel.entity.model.SpiderColossusModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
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

/**
 * Combines GeckoLib drawing with seat, bone-frame and bounds queries; the fields below hold
 * per-model, per-entity and per-draw state.
 */
public class SpiderColossusRenderer extends GeoEntityRenderer<SpiderColossusEntity> implements RiderBoneRenderer, GeckoRendererBoneSource, GeckoRendererBoundsSource {
	public SpiderColossusRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderColossusModel());
		this.f_114477_ = 2f;
		this.addRenderLayer(new SpiderColossusLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderColossusEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true, the GeckoLib default type is kept; otherwise the entity texture
		// is passed to RenderType.m_110458_.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		}
		return net.minecraft.client.renderer.RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderColossusEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue,
			float alpha) {
		// This scale of 6 is also hard-coded in ultimateSampleSeat, geckoRendererBones and
		// geckoRendererDefaultBounds, so their positions match what is drawn.
		this.scaleHeight = this.scaleWidth = 6;

		// Extra preview scale, applied only on the first render pass
		float localScale = entity.geckoPreviewScale();
		// A value of exactly 1 would leave the matrix unchanged, so the scale call is skipped.
		if (!isReRender && localScale != 1.0f) {
			poseStack.m_85841_(localScale, localScale, localScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderColossusEntity entityLivingBaseIn) {
		// The superclass scales this angle by death progress, so 0 keeps the body upright while
		// dying.
		return 0;
	}

	/**
	 * Returns the world position of the bone called name, or null when the entity is another type
	 * or the bone is absent. It rebuilds the render transform on a fresh PoseStack (scale, yaw,
	 * sleeping offset, applyRotations, then animations) and applies the seat bone's ancestors. The
	 * result therefore matches the drawn pose at partialTick.
	 */
	@Override
	public Vec3 ultimateSampleSeat(Entity rawEntity, float partialTick, String name) {
		if (!(rawEntity instanceof SpiderColossusEntity entity)) {
			return null;
		}

		// getBone searches the model most recently loaded through getBakedModel, so this call must
		// come first; its return value is not needed.
		this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		GeoBone seat = this.getGeoModel().getBone(name).orElse(null);
		if (seat == null) {
			return null;
		}

		PoseStack poseStack = new PoseStack();
		float scale = 6;
		if (!Float.isFinite(scale)) {
			return null;
		}
		poseStack.m_85841_(scale, scale, scale);

		// shouldSit needs m_20159_ to be true and a non-null m_20202_ whose shouldRiderSit returns
		// true. It selects the riding yaw path and suppresses limb swing below.
		boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
		float lerpBodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float lerpHeadRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = lerpHeadRot - lerpBodyRot;
		// While seated, body yaw comes from the ridden entity, and the head offset is passed
		// through m_14177_ and clamped to ±85 degrees. Past 50 degrees (2500 = 50²), the body
		// turns a further fifth of the offset. Example: head 100, ridden body 0 gives offset 85,
		// so the body is 15. Then 85² > 2500, so the body becomes 32 and netHeadYaw 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity ridden) {
			lerpBodyRot = Mth.m_14189_(partialTick, ridden.f_20884_, ridden.f_20883_);
			float ridingYaw = Mth.m_14177_(lerpHeadRot - lerpBodyRot);
			float clampedYaw = Mth.m_14036_(ridingYaw, -85F, 85F);
			lerpBodyRot = lerpHeadRot - clampedYaw;
			if (clampedYaw * clampedYaw > 2500F) {
				lerpBodyRot += clampedYaw * 0.2F;
			}
			netHeadYaw = lerpHeadRot - lerpBodyRot;
		}

		// While sleeping, the model is shifted against bedDirection's X and Z components by the
		// m_20236_ value for the standing pose, minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float eyePosOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				poseStack.m_252880_(-bedDirection.m_122429_() * eyePosOffset, 0, -bedDirection.m_122431_() * eyePosOffset);
			}
		}

		float ageInTicks = entity.f_19797_ + partialTick;
		// This is the same hook the draw path uses, so the seat includes the visual yaw, the
		// terrain tilt and the pivot rotation.
		this.applyRotations(entity, poseStack, ageInTicks, lerpBodyRot, partialTick);

		float limbSwingAmount = 0;
		float limbSwing = 0;
		// Limb swing is read only when the entity is not seated and m_6084_ is true. m_6162_
		// triples the swing, and the amount is capped at 1.
		if (!shouldSit && entity.m_6084_()) {
			limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
			limbSwing = entity.f_267362_.m_267590_(partialTick);
			if (entity.m_6162_()) {
				limbSwing *= 3f;
			}
			if (limbSwingAmount > 1f) {
				limbSwingAmount = 1f;
			}
		}

		float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
		Vec3 velocity = entity.m_20184_();
		float motion = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f;
		// Motion is the mean of the absolute X and Z velocity. For example, (0.1, 0, -0.05) gives
		// 0.075, which is compared with the superclass threshold. A zero swing amount always
		// counts as not moving.
		boolean isMoving = motion >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
		AnimationState<SpiderColossusEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
		state.setData(DataTickets.TICK, entity.getTick(entity));
		state.setData(DataTickets.ENTITY, entity);
		state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
		// Running the animation controllers updates the bones' current rotations and positions,
		// which ultimateToSeat reads next.
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);

		poseStack.m_252880_(0.0F, 0.01F, 0.0F);
		ultimateToSeat(poseStack, seat, true);

		// Transforming the origin by the accumulated matrix gives the seat's offset from the
		// entity. That offset is added to the entity position interpolated by partialTick.
		Vector3f seatPos = poseStack.m_85850_().m_252922_().transformPosition(new Vector3f());
		double riderX = seatPos.x;
		double riderY = seatPos.y;
		double riderZ = seatPos.z;
		return new Vec3(
			Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) + riderX,
			Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) + riderY,
			Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) + riderZ
		);
	}

	/**
	 * Recurses to the root first, so transforms apply from the outermost ancestor inward. Each
	 * ancestor gets the full translate, pivot, rotate, scale and unpivot sequence. The seat bone
	 * itself only gets its translation to the pivot, so its own rotation and scale do not move the
	 * returned point.
	 */
	private static void ultimateToSeat(PoseStack poseStack, GeoBone bone, boolean seat) {
		if (bone.getParent() != null) {
			ultimateToSeat(poseStack, bone.getParent(), false);
		}
		RenderUtils.translateMatrixToBone(poseStack, bone);
		RenderUtils.translateToPivotPoint(poseStack, bone);
		if (!seat) {
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
		}
	}

	/**
	 * Holds one pivot per baked model, with weak keys so entries can go once the model object is
	 * otherwise unreferenced.
	 */
	private final Map<Object, UltimateModelRotation.Pivot> ultimateRotationPivots = new WeakHashMap<>();

	/**
	 * Picks the top-level bone with the most bones in its subtree, skipping hitbox and tag_name;
	 * on a tie the first bone seen wins because the comparison is strict. Its pivot is divided by
	 * 16, so (0, 24, 8) becomes (0, 1.5, 0.5). A null model, or no eligible bone, gives
	 * Pivot.ZERO.
	 */
	private UltimateModelRotation.Pivot ultimateRotationPivot(BakedGeoModel model) {
		if (model == null) {
			return UltimateModelRotation.Pivot.ZERO;
		}
		UltimateModelRotation.Pivot cached = ultimateRotationPivots.get(model);
		if (cached != null) {
			return cached;
		}
		GeoBone chosen = null;
		int largest = -1;
		for (GeoBone bone : model.topLevelBones()) {
			String name = bone.getName();
			if (name.equals("hitbox") || name.equals("tag_name")) {
				continue;
			}
			int descendants = ultimateRotationBoneCount(bone);
			if (descendants > largest) {
				largest = descendants;
				chosen = bone;
			}
		}
		UltimateModelRotation.Pivot resolved = chosen == null
				? UltimateModelRotation.Pivot.ZERO
				: new UltimateModelRotation.Pivot(chosen.getPivotX() / 16.0, chosen.getPivotY() / 16.0, chosen.getPivotZ() / 16.0);
		ultimateRotationPivots.put(model, resolved);
		return resolved;
	}

	/**
	 * Counts the bone itself plus all of its descendants, so a leaf returns 1.
	 */
	private static int ultimateRotationBoneCount(GeoBone bone) {
		int count = 1;
		for (GeoBone child : bone.getChildBones()) {
			count += ultimateRotationBoneCount(child);
		}
		return count;
	}

	/**
	 * Holds one rotation sampler per entity, created on first use; the weak keys let entries go
	 * once the entity is otherwise unreferenced.
	 */
	private final Map<SpiderColossusEntity, UltimateModelRotation> ultimateRotationCache = new WeakHashMap<>();

	/**
	 * Samples only when needsSample reports it for this level and game time, so repeated calls
	 * within one sample reuse the stored values. The interpolated angles are returned with the
	 * terrain pitch folded in.
	 */
	private UltimateModelRotation.Angles ultimateRotation(SpiderColossusEntity entity, float partialTick) {
		Level level = entity.m_9236_();
		long gameTime = level.m_46467_();
		UltimateModelRotation cache = ultimateRotationCache.computeIfAbsent(entity, key -> new UltimateModelRotation());
		if (cache.needsSample(level, gameTime)) {
			double currentX = entity.m_20185_();
			double currentY = entity.m_20186_();
			double currentZ = entity.m_20189_();
			double sampledPitch = 0.0;
			double sampledYaw = 0.0;
			double sampledRoll = 0.0;
			cache.sampleTerrainPitch(entity, level, gameTime, 4.0, 0.5, 40.0, 50.0, true);
			cache.sample(
				level,
				gameTime,
				sampledPitch,
				sampledYaw,
				sampledRoll
			);
		}
		return cache.withTerrainPitch(cache.angles(partialTick, true), partialTick);
	}

	/**
	 * Terrain pitch rotates about the current origin, around Axis.f_252529_. Yaw (f_252436_),
	 * pitch (f_252529_) and roll (f_252403_) are then applied in that order about the pivot, by
	 * translating to it, rotating and translating back. When all three are zero, the pivot work is
	 * skipped.
	 */
	private void ultimateApplyRotation(PoseStack poseStack, UltimateModelRotation.Angles angles, UltimateModelRotation.Pivot pivot) {
		if (angles == null) {
			return;
		}
		if (angles.terrainPitch() != 0) {
			poseStack.m_252781_(Axis.f_252529_.m_252977_(angles.terrainPitch()));
		}
		if (angles.pitch() == 0 && angles.yaw() == 0 && angles.roll() == 0) {
			return;
		}
		double pX = pivot.x() + 0;
		double pY = pivot.y() + 0;
		double pZ = pivot.z() + 0;
		poseStack.m_85837_(pX, pY, pZ);
		poseStack.m_252781_(Axis.f_252436_.m_252977_(angles.yaw()));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(angles.pitch()));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(angles.roll()));
		poseStack.m_85837_(-pX, -pY, -pZ);
	}

	/**
	 * Passes the entity's visual yaw to the superclass in place of rotationYaw, then adds the
	 * terrain and pivot rotation on top. The draw path and both pose queries go through here.
	 */
	@Override
	protected void applyRotations(SpiderColossusEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		super.applyRotations(entity, poseStack, ageInTicks, ultimateVisualYaw(entity, partialTick, rotationYaw), partialTick);
		this.ultimateApplyRotation(poseStack, this.ultimateRotation(entity, partialTick),
				ultimateRotationPivot(this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity))));
	}

	/**
	 * Returns world-space frames (a position plus three axis vectors) keyed by bone name, along
	 * with a MODEL_FRAME entry for the model root. It replays the seat transform but skips
	 * reanimation when GeckoRendererSources.hasEvaluatedIkPose is true, so that pose is not
	 * overwritten. Frames with non-finite values are dropped, and the returned map is an immutable
	 * copy.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderColossusEntity entity)) {
			return Map.of();
		}
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		float scale = 6;
		if (!Float.isFinite(scale)) {
			return Map.of();
		}
		poseStack.m_85841_(scale, scale, scale);
		boolean shouldSit = entity.m_20159_() && (entity.m_20202_() != null && entity.m_20202_().shouldRiderSit());
		float lerpBodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float lerpHeadRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = lerpHeadRot - lerpBodyRot;
		if (shouldSit && entity.m_20202_() instanceof LivingEntity ridden) {
			lerpBodyRot = Mth.m_14189_(partialTick, ridden.f_20884_, ridden.f_20883_);
			float ridingYaw = Mth.m_14177_(lerpHeadRot - lerpBodyRot);
			float clampedYaw = Mth.m_14036_(ridingYaw, -85F, 85F);
			lerpBodyRot = lerpHeadRot - clampedYaw;
			if (clampedYaw * clampedYaw > 2500F) {
				lerpBodyRot += clampedYaw * 0.2F;
			}
			netHeadYaw = lerpHeadRot - lerpBodyRot;
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bedDirection = entity.m_21259_();
			if (bedDirection != null) {
				float eyePosOffset = entity.m_20236_(Pose.STANDING) - 0.1F;
				poseStack.m_252880_(-bedDirection.m_122429_() * eyePosOffset, 0, -bedDirection.m_122431_() * eyePosOffset);
			}
		}
		float ageInTicks = entity.f_19797_ + partialTick;
		this.applyRotations(entity, poseStack, ageInTicks, lerpBodyRot, partialTick);
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0;
			float limbSwing = 0;
			if (!shouldSit && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_()) {
					limbSwing *= 3f;
				}
				if (limbSwingAmount > 1f) {
					limbSwingAmount = 1f;
				}
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			float motion = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f;
			boolean isMoving = motion >= this.getMotionAnimThreshold(entity) && limbSwingAmount != 0;
			AnimationState<SpiderColossusEntity> state = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, isMoving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		poseStack.m_252880_(0.0F, 0.01F, 0.0F);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		Vec3 origin = new Vec3(
				Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
		);
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, origin);
		if (modelFrame.finite()) {
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		}
		// requested and selected come from GeckoRendererSources and limit which bones the walk
		// records and enters.
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(
				sourceModel.topLevelBones(),
				requested,
				GeoBone::getName,
				GeoBone::getChildBones
		);
		// Checking the size between roots stops the walk once 1024 frames are stored.
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024) {
				break;
			}
			geckoRendererWalk(poseStack, root, origin, result, 0, requested, selected);
		}
		return Map.copyOf(result);
	}

	/**
	 * Depth-first walk in GeckoLib's bone transform order. The finally call runs even if a
	 * transform throws, so siblings start from the parent's matrix. The walk stops past depth 128,
	 * at 1024 results, or at a bone outside selected. A null requested or selected applies no
	 * filter.
	 */
	private static void geckoRendererWalk(PoseStack poseStack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth, java.util.Set<String> requested, java.util.Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone))) {
			return;
		}
		poseStack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			// A frame is recorded before translateAwayFromPivotPoint, so its position is the
			// bone's pivot. Each axis vector is the image of the unit X, Y or Z point minus that
			// position, so it carries rotation and scale. For example, a bone scaled by 2 in Y
			// gives a Y vector twice as long as its parent's.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f matrix = poseStack.m_85850_().m_252922_();
				Vector3f position = matrix.transformPosition(new Vector3f());
				Vector3f x = matrix.transformPosition(new Vector3f(1, 0, 0));
				Vector3f y = matrix.transformPosition(new Vector3f(0, 1, 0));
				Vector3f z = matrix.transformPosition(new Vector3f(0, 0, 1));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(
						origin.m_82520_(position.x, position.y, position.z),
						new Vec3(x.x - position.x, x.y - position.y, x.z - position.z),
						new Vec3(y.x - position.x, y.y - position.y, y.z - position.z),
						new Vec3(z.x - position.x, z.y - position.y, z.z - position.z)
				);
				if (frame.finite()) {
					result.put(bone.getName(), frame);
				}
			}
			// Children are walked after leaving the pivot, so each starts from this bone's full
			// transform, as ultimateToSeat does for ancestors.
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024) {
					return;
				}
				geckoRendererWalk(poseStack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			poseStack.m_85849_();
		}
	}

	/**
	 * Lets the entity decide the drawn yaw; vanillaYaw is the yaw that applyRotations received.
	 */
	private float ultimateVisualYaw(SpiderColossusEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	/**
	 * Set only inside actuallyRender. While it is non-null, renderCubesOfBone hands bones to it
	 * instead of drawing them.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	/**
	 * True only on a first pass that has a render type and no glow mask, and when
	 * AnimatedWorldMesh.usesIrisEntityBuffers is true. It makes renderCubesOfBone try
	 * CubeGeometrySupport.renderBone first.
	 */
	private boolean useShaderBoneCache;

	/**
	 * Saves both fields and the ground state and restores them in finally, so nested or re-render
	 * calls never leak state. On a first pass with a mesh available, bones are captured during the
	 * superclass render and submitted afterwards. The Capture flag records whether renderType
	 * equals RenderType.m_110473_ for this texture.
	 */
	@Override
	public void actuallyRender(PoseStack poseStack, SpiderColossusEntity entity, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previousCapture = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !isReRender
				&& renderType != null
				&& this.geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null, so only the first pass enters with the entity.
		Entity ground = AnimationGroundSupport.enterDraw(isReRender ? null : entity);
		try {
			if (!isReRender && AnimatedWorldMesh.available() && renderType != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, renderType, texture, bufferSource, alpha);
				if (mesh != null) {
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, renderType == net.minecraft.client.renderer.RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(poseStack, entity, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
			if (this.gpuCapture != null) {
				this.gpuCapture.submit(renderType, (MultiBufferSource.BufferSource) bufferSource, packedLight, packedOverlay, red, green, blue, alpha);
			}
		} finally {
			this.gpuCapture = previousCapture;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	/**
	 * With a capture active, the bone's pose is only sampled and no cubes are drawn here.
	 * Otherwise CubeGeometrySupport.renderBone is tried when the shader cache is on, with the
	 * superclass as the fallback when it returns false.
	 */
	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, poseStack);
		} else if (!this.useShaderBoneCache
				|| !CubeGeometrySupport.renderBone(bone, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Uses the model bounds from ModelBoundsSupport, scaled by the same 6 on each axis; any other
	 * entity type gets three zeros.
	 */
	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderColossusEntity entity) {
			double sx = 6;
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), sx, sx, sx);
		}
		return new double[3];
	}

	/**
	 * Non-null only inside geckoGlowPass. It disables the capture and the shader cache in
	 * actuallyRender and filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;

	/**
	 * Runs pass with layerMask active and restores the previous mask even if pass throws, so glow
	 * passes can nest.
	 */
	public void geckoGlowPass(ResourceLocation layerMask, Runnable pass) {
		ResourceLocation previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = layerMask;
			pass.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	/**
	 * During a glow pass, cubes that GlowMaskSupport reports as not visible for the mask are
	 * skipped. The rest go through CubeGeometrySupport.render, with the superclass as the fallback
	 * when it returns false.
	 */
	@Override
	public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		if (!CubeGeometrySupport.render(cube, poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha))
			super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
