/*
 * Draws the scorpion impaler GeckoLib model at a fixed scale of 20, and replays the same posing
 * steps on a fresh PoseStack to answer two queries outside drawing: the world position of a named
 * bone, and world-space frames for bones. Drawing and both queries go through applyRotations. It
 * swaps in a yaw sampled from the entity, then adds a cached per-entity rotation and terrain pitch
 * around the pivot of the largest top-level bone. actuallyRender sets gpuCapture and
 * useShaderBoneCache for renderCubesOfBone to read, and geckoGlowPass sets geckoGlowMask for
 * renderCube. Each of these is restored in a finally block.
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
import net.lanvirel.entity.ScorpionImpalerEntity;
import net.lanvirel.entity.model.ScorpionImpalerModel;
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

public class ScorpionImpalerRenderer extends GeoEntityRenderer<ScorpionImpalerEntity> implements RiderBoneRenderer, GeckoRendererBoneSource, GeckoRendererBoundsSource {

	public ScorpionImpalerRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new ScorpionImpalerModel());
		this.f_114477_ = 2f;
	}

	@Override
	public RenderType getRenderType(ScorpionImpalerEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// When m_20145_ is true the library's default render type is kept; otherwise a type is
		// built from the texture that m_5478_ returns for this entity.
		if (animatable.m_20145_())
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		return RenderType.m_110458_(this.m_5478_(animatable));
	}

	@Override
	public void preRender(PoseStack poseStack, ScorpionImpalerEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// The library scales the model by scaleHeight and scaleWidth. The same 20 is written out
		// again in ultimateSampleSeat, geckoRendererBones and geckoRendererDefaultBounds, so all
		// four must change together.
		final float scale = 20.0f;
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		final float previewScale = entity.geckoPreviewScale();
		// Skipped on re-render passes, and when the preview scale is exactly 1, since that would
		// change nothing.
		if (!isReRender && previewScale != 1.0f) {
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		}
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(ScorpionImpalerEntity entityLivingBaseIn) {
		// Returning 0 keeps the library's applyRotations from tipping the body over while it dies.
		return 0;
	}

	/**
	 * Rebuilds the drawn pose from scratch to find where the named bone's pivot sits in the world.
	 * Returns null for other entity types or an unknown bone name. Running the animation here
	 * changes the same model bones that drawing uses.
	 */
	@Override
	public Vec3 ultimateSampleSeat(Entity rawEntity, float partialTick, String name) {
		if (!(rawEntity instanceof ScorpionImpalerEntity entity))
			return null;
		var model = this.getGeoModel();
		model.getBakedModel(model.getModelResource(entity));
		GeoBone bone = this.getGeoModel().getBone(name).orElse(null);
		if (bone == null)
			return null;
		PoseStack poseStack = new PoseStack();
		final float scale = 20.0f;
		if (!Float.isFinite(scale))
			return null;
		poseStack.m_85841_(scale, scale, scale);
		// controlled holds only when m_20159_ is true and m_20202_ returns a non-null entity whose
		// shouldRiderSit is true; it turns off limb swing below.
		var controlled = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float entityYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float yRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float limitedHeadYaw = yRot - entityYaw;
		if (controlled) {
			var vehicle = entity.m_20202_();
			if (vehicle instanceof LivingEntity livingEntity) {
				entityYaw = Mth.m_14189_(partialTick, livingEntity.f_20884_, livingEntity.f_20883_);
				// Head yaw relative to the vehicle is bounded by -85 and 85. Past 50 degrees
				// (square over 2500) the body turns a fifth of the way toward the head. With
				// cappedYaw 60, entityYaw becomes yRot - 48, so limitedHeadYaw is 48.
				float cappedYaw = Mth.m_14036_(Mth.m_14177_(yRot - entityYaw), -85, 85);
				entityYaw = yRot - cappedYaw;
				if (cappedYaw * cappedYaw > 2500)
					entityYaw += cappedYaw * 0.2F;
				limitedHeadYaw = yRot - entityYaw;
			}
		}
		// A sleeping entity is shifted against the direction from m_21259_, on the horizontal axes
		// only, by its standing eye height less 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction direction = entity.m_21259_();
			if (direction != null) {
				float eyeHeight = entity.m_20236_(Pose.STANDING) - 0.1F;
				poseStack.m_252880_(-direction.m_122429_() * eyeHeight, 0.0F, -direction.m_122431_() * eyeHeight);
			}
		}
		// Calls the same override used for drawing, so the seat picks up the visual yaw and the
		// extra rotation.
		applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
		float limbSwingAmount = 0.0F;
		float limbSwing = 0.0F;
		// Limb swing stays zero when controlled or when m_6084_ is false. It is tripled when
		// m_6162_ is true, and its amount is capped at 1.
		if (!controlled && entity.m_6084_()) {
			limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
			limbSwing = entity.f_267362_.m_267590_(partialTick);
			if (entity.m_6162_())
				limbSwing *= 3.0F;
			limbSwingAmount = Math.min(1.0F, limbSwingAmount);
		}
		float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
		Vec3 vec3 = entity.m_20184_();
		float avgHorizontalSpeed = (float) (Math.abs(vec3.f_82479_) + Math.abs(vec3.f_82481_)) / 2.0F;
		// For velocity x 0.02 and z -0.04 the average is 0.03. That counts as moving only if it
		// reaches the threshold and the swing amount is nonzero.
		boolean hasMoved = avgHorizontalSpeed >= (float) this.getMotionAnimThreshold(entity) && limbSwingAmount != 0.0f;
		AnimationState<ScorpionImpalerEntity> animationEvent = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, hasMoved);
		animationEvent.setData(DataTickets.TICK, entity.getTick(entity));
		animationEvent.setData(DataTickets.ENTITY, entity);
		animationEvent.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(controlled, entity.m_6162_(), -limitedHeadYaw, -headPitch));
		this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), animationEvent::setData);
		// Poses the shared bones for this partial tick before the walk reads their transforms.
		this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), animationEvent);
		// geckoRendererBones adds the same 0.01 lift, so both queries agree with each other.
		poseStack.m_252880_(0f, 0.01f, 0.0f);
		ultimateToSeat(poseStack, bone, true);
		// Sending the origin through the built matrix gives the pivot's offset in blocks. It is
		// added to the entity position, interpolated by partialTick.
		Vector3f localPosition = poseStack.m_85850_().m_252922_().transformPosition(new Vector3f());
		double ox = localPosition.x;
		double oy = localPosition.y;
		double oz = localPosition.z;
		return new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) + ox, Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) + oy,
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) + oz);
	}
	/**
	 * Recursion reaches the root first, so transforms apply from root to leaf. Ancestors get their
	 * full rotate, scale and move back from the pivot. The target stops at its own pivot, so its
	 * own rotation doesn't move the point.
	 */
	private static void ultimateToSeat(PoseStack stack, GeoBone bone, boolean target) {
		if (bone.getParent() != null)
			ultimateToSeat(stack, bone.getParent(), false);
		RenderUtils.translateMatrixToBone(stack, bone);
		RenderUtils.translateToPivotPoint(stack, bone);
		if (!target) {
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
		}
	}
	/**
	 * Weak keys by baked model, so each model's pivot is found once.
	 */
	private final Map<Object, UltimateModelRotation.Pivot> ultimateRotationPivots = new WeakHashMap<>();

	// Pivot of the top-level bone with the most descendants, ignoring hitbox and name tag bones
	private UltimateModelRotation.Pivot ultimateRotationPivot(BakedGeoModel model) {
		// A null model returns ZERO without caching.
		if (model == null)
			return UltimateModelRotation.Pivot.ZERO;
		UltimateModelRotation.Pivot cached = this.ultimateRotationPivots.get(model);
		if (cached != null)
			return cached;
		GeoBone chosen = null;
		int largest = -1;
		// The strict comparison keeps the first root on ties. If every root is a hitbox or
		// tag_name bone, chosen stays null and the pivot is ZERO.
		for (GeoBone root : model.topLevelBones()) {
			String boneName = root.getName();
			if (boneName.equals("hitbox") || boneName.equals("tag_name"))
				continue;
			int size = ultimateRotationBoneCount(root);
			if (size > largest) {
				largest = size;
				chosen = root;
			}
		}
		// Pivots are in sixteenths of a block, so a pivot Y of 24 becomes 1.5.
		UltimateModelRotation.Pivot pivot = chosen == null
				? UltimateModelRotation.Pivot.ZERO
				: new UltimateModelRotation.Pivot(
						chosen.getPivotX() / 16.0D,
						chosen.getPivotY() / 16.0D,
						chosen.getPivotZ() / 16.0D);
		this.ultimateRotationPivots.put(model, pivot);
		return pivot;
	}

	/**
	 * Counts the bone plus all descendants; a root with two leaf children counts 3.
	 */
	private static int ultimateRotationBoneCount(GeoBone bone) {
		int count = 1;
		for (GeoBone child : bone.getChildBones())
			count += ultimateRotationBoneCount(child);
		return count;
	}
	/**
	 * Per-entity rotation state, weakly keyed so entities that are no longer referenced elsewhere
	 * can drop out.
	 */
	private final Map<ScorpionImpalerEntity, UltimateModelRotation> ultimateRotationCache = new WeakHashMap<>();
	/**
	 * Non-null only inside actuallyRender, while bones are being captured into a mesh.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Non-null only while geckoGlowPass runs its draw.
	 */
	private ResourceLocation geckoGlowMask;

	private UltimateModelRotation.Angles ultimateRotation(ScorpionImpalerEntity entity, float partialTick) {
		Level world = entity.m_9236_();
		long tick = world.m_46467_();
		UltimateModelRotation cache = this.ultimateRotationCache.computeIfAbsent(entity, key -> new UltimateModelRotation());
		// Sampling happens only when the cache reports that this world tick needs it. Pitch, yaw
		// and roll are passed as zero, so only the terrain pitch changes from sample to sample.
		if (cache.needsSample(world, tick)) {
			double pitch = 0.0D;
			double yaw = 0.0D;
			double roll = 0.0D;
			entity.m_20185_();
			entity.m_20186_();
			entity.m_20189_();
			pitch = 0.0D;
			yaw = 0.0D;
			roll = 0.0D;
			cache.sampleTerrainPitch(entity, world, tick, 3.5D, 0.5D, 60.0D, 65.0D, true);
			cache.sample(world, tick, pitch, yaw, roll);
		}
		// The stored angles are interpolated by partialTick, with the terrain pitch folded in.
		return cache.withTerrainPitch(cache.angles(partialTick, true), partialTick);
	}

	private void ultimateApplyRotation(PoseStack stack, UltimateModelRotation.Angles angles, UltimateModelRotation.Pivot bodyPivot) {
		if (angles == null)
			return;
		// Terrain pitch rotates about the current origin and is applied before the zero check, so
		// it still applies when the other three angles are all zero.
		if (angles.terrainPitch() != 0.0F) {
			stack.m_252781_(Axis.f_252529_.m_252977_(angles.terrainPitch()));
		}
		if (angles.pitch() == 0.0F && angles.yaw() == 0.0F && angles.roll() == 0.0F)
			return;
		// The other angles rotate about the body pivot. The stack moves there, applies yaw, then
		// pitch, then roll, and moves back.
		double pivotX = bodyPivot.x() + 0.0D;
		double pivotY = bodyPivot.y() + 0.0D;
		double pivotZ = bodyPivot.z() + 0.0D;
		stack.m_85837_(pivotX, pivotY, pivotZ);
		stack.m_252781_(Axis.f_252436_.m_252977_(angles.yaw()));
		stack.m_252781_(Axis.f_252529_.m_252977_(angles.pitch()));
		stack.m_252781_(Axis.f_252403_.m_252977_(angles.roll()));
		stack.m_85837_(-pivotX, -pivotY, -pivotZ);
	}

	@Override
	protected void applyRotations(ScorpionImpalerEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		// The visual yaw replaces bodyYaw before the library's rotations. The extra rotation comes
		// after, in the already-turned body frame.
		super.applyRotations(entity, stack, age, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
		this.ultimateApplyRotation(stack, this.ultimateRotation(entity, partialTick),
				this.ultimateRotationPivot(this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity))));
	}

	/**
	 * Maps bone names to world-space frames, plus a model frame under MODEL_FRAME. Returns an
	 * empty map for other entity types and stops at 1024 entries.
	 */
	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof ScorpionImpalerEntity entity))
			return Map.of();
		var model = this.getGeoModel();
		BakedGeoModel sourceModel = model.getBakedModel(model.getModelResource(entity));
		PoseStack poseStack = new PoseStack();
		final float scale = 20.0f;
		if (!Float.isFinite(scale))
			return Map.of();
		poseStack.m_85841_(scale, scale, scale);
		var controlled = entity.m_20159_() && entity.m_20202_() != null && entity.m_20202_().shouldRiderSit();
		float entityYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float yRot = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float limitedHeadYaw = yRot - entityYaw;
		if (controlled) {
			var vehicle = entity.m_20202_();
			if (vehicle instanceof LivingEntity livingEntity) {
				entityYaw = Mth.m_14189_(partialTick, livingEntity.f_20884_, livingEntity.f_20883_);
				float cappedYaw = Mth.m_14036_(Mth.m_14177_(yRot - entityYaw), -85, 85);
				entityYaw = yRot - cappedYaw;
				if (cappedYaw * cappedYaw > 2500)
					entityYaw += cappedYaw * 0.2F;
				limitedHeadYaw = yRot - entityYaw;
			}
		}
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction direction = entity.m_21259_();
			if (direction != null) {
				float eyeHeight = entity.m_20236_(Pose.STANDING) - 0.1F;
				poseStack.m_252880_(-direction.m_122429_() * eyeHeight, 0.0F, -direction.m_122431_() * eyeHeight);
			}
		}
		applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
		// When an IK pose has already been evaluated for this entity, the animation is not rerun,
		// so the bones keep the transforms set elsewhere.
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwingAmount = 0.0F;
			float limbSwing = 0.0F;
			if (!controlled && entity.m_6084_()) {
				limbSwingAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3.0F;
				limbSwingAmount = Math.min(1.0F, limbSwingAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 vec3 = entity.m_20184_();
			float avgHorizontalSpeed = (float) (Math.abs(vec3.f_82479_) + Math.abs(vec3.f_82481_)) / 2.0F;
			boolean hasMoved = avgHorizontalSpeed >= (float) this.getMotionAnimThreshold(entity) && limbSwingAmount != 0.0f;
			AnimationState<ScorpionImpalerEntity> animationEvent = new AnimationState<>(entity, limbSwing, limbSwingAmount, partialTick, hasMoved);
			animationEvent.setData(DataTickets.TICK, entity.getTick(entity));
			animationEvent.setData(DataTickets.ENTITY, entity);
			animationEvent.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(controlled, entity.m_6162_(), -limitedHeadYaw, -headPitch));
			model.addAdditionalStateData(entity, this.getInstanceId(entity), animationEvent::setData);
			model.handleAnimations(entity, this.getInstanceId(entity), animationEvent);
		}
		poseStack.m_252880_(0.0F, 0.01F, 0.0F);
		var result = new LinkedHashMap<String, GeckoRendererBoneFrame>();
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(poseStack, origin);
		// Non-finite frames are dropped, both here and in the walk.
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		// A null requested set keeps every bone's frame. A null selected set lets the walk visit
		// every bone.
		var requested = GeckoRendererSources.requestedBones(rawEntity);
		var selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, GeoBone::getChildBones);
		for (GeoBone bone : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(poseStack, bone, origin, result, 0, requested, selected);
		}
		// Map.copyOf returns an unmodifiable copy, and its iteration order is not guaranteed.
		return Map.copyOf(result);
	}

	/**
	 * Walks bones depth-first, stopping past depth 128 or at 1024 entries. Each bone is recorded
	 * at its pivot, after its rotation and scale but before moving back from the pivot, matching
	 * how it is drawn.
	 */
	private static void geckoRendererWalk(PoseStack stack, GeoBone bone, Vec3 origin, Map<String, GeckoRendererBoneFrame> result, int depth,
			Set<String> requested, Set<?> selected) {
		if (result.size() >= 1024 || depth > 128 || selected != null && !selected.contains(bone))
			return;
		// Pushing here and popping in finally keeps the stack balanced even if a child throws, so
		// siblings start from their parent's pose.
		stack.m_85836_();
		try {
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = stack.m_85850_().m_252922_();
				Vector3f p = m.transformPosition(new Vector3f());
				// The axes are the images of unit vectors minus the pivot's image, so they carry
				// rotation and accumulated scale and need not be unit length.
				Vector3f x = m.transformPosition(new Vector3f(1.0F, 0.0F, 0.0F));
				Vector3f y = m.transformPosition(new Vector3f(0.0F, 1.0F, 0.0F));
				Vector3f z = m.transformPosition(new Vector3f(0.0F, 0.0F, 1.0F));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z),
						new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					break;
				geckoRendererWalk(stack, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			stack.m_85849_();
		}
	}

	private float ultimateVisualYaw(ScorpionImpalerEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	public void actuallyRender(PoseStack stack, ScorpionImpalerEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial,
			int light, int overlay, float red, float green, float blue, float alpha) {
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		// The shader bone cache is used only on a first pass with a render type and no glow mask,
		// and only when usesIrisEntityBuffers reports true.
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null && AnimatedWorldMesh.usesIrisEntityBuffers();
		// Re-render passes pass null. Whatever enterDraw returns is handed back to restoreDraw
		// afterwards.
		Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				// When a mesh is selected, bones are recorded rather than drawn. The flag records
				// whether the type equals RenderType.m_110473_ for this texture.
				if (mesh != null) {
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
				}
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green, blue, alpha);
			// The cast requires the buffers passed in to be a MultiBufferSource.BufferSource
			// whenever a capture exists.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			// Restoring the saved values lets a nested call leave the outer call's capture and
			// cache flag as they were.
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		// During capture only the bone's pose is sampled; its geometry is drawn later by submit.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
			return;
		}
		// When the shader cache reports that it drew the bone, the default cube drawing is
		// skipped.
		if (this.useShaderBoneCache && CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Other entity types get an array of three zeros.
		if (!(raw instanceof ScorpionImpalerEntity entity))
			return new double[3];
		double scale = 20.0D;
		var model = this.getGeoModel();
		BakedGeoModel baked = model.getBakedModel(model.getModelResource(entity));
		// Model bounds are scaled by the same 20 used when drawing.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(baked), scale, scale, scale);
	}

	/**
	 * While draw runs, renderCube skips cubes that GlowMaskSupport reports as not visible for the
	 * texture, and actuallyRender turns off mesh capture and the shader cache. The previous mask
	 * returns even if draw throws.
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
	public void renderCube(PoseStack stack, GeoCube cube, VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// When CubeGeometrySupport draws the cube, the default drawing is skipped.
		if (CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			return;
		super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
