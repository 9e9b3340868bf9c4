/*
 * Draws the spider moth through GeckoLib, sized by the value from
 * SpiderMothDwellerEntityVisualScaleProcedure, and also gives other code world-space bone frames
 * and default bounds. geckoRendererBones rebuilds the entity's pose transform on a fresh PoseStack
 * and runs the animation controllers unless an IK pose was already evaluated for the entity. It
 * then walks the bone tree to collect frames. actuallyRender sets gpuCapture and
 * useShaderBoneCache, and geckoGlowPass sets geckoGlowMask, for renderCubesOfBone and renderCube
 * to read. Each of these fields is restored in a finally block, so a nested draw leaves the outer
 * value intact.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lanvirel.entity.SpiderMothEntity;
import net.lanvirel.entity.layer.SpiderMothLayer;
import net.lanvirel.entity.model.SpiderMothModel;
import net.lanvirel.procedures.SpiderMothDwellerEntityVisualScaleProcedure;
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

public class SpiderMothRenderer extends GeoEntityRenderer<SpiderMothEntity>
		implements GeckoRendererBoneSource, GeckoRendererBoundsSource {
	/**
	 * Non-null only inside actuallyRender when a mesh was selected; while set, renderCubesOfBone
	 * records bone transforms into it instead of drawing cubes.
	 */
	private AnimatedWorldMesh.Capture gpuCapture;
	private boolean useShaderBoneCache;
	/**
	 * Non-null only during geckoGlowPass; it turns off both the mesh capture and the shader bone
	 * cache, and it filters cubes in renderCube.
	 */
	private ResourceLocation geckoGlowMask;

	public SpiderMothRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new SpiderMothModel());
		this.f_114477_ = 3f;
		this.addRenderLayer(new SpiderMothLayer(this));
	}

	@Override
	public RenderType getRenderType(SpiderMothEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		// When entity.m_20145_() is true the base GeckoLib render type is kept; otherwise a type
		// is built by RenderType.m_110458_ from this renderer's texture.
		if (animatable.m_20145_()) {
			return super.getRenderType(animatable, texture, bufferSource, partialTick);
		} else {
			return RenderType.m_110458_(this.m_5478_(animatable));
		}
	}

	@Override
	public void preRender(PoseStack poseStack, SpiderMothEntity entity, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red,
			float green, float blue, float alpha) {
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// The procedure's value is used for both height and width, so the model scales uniformly.
		float scale = (float) SpiderMothDwellerEntityVisualScaleProcedure.execute(world, x, y, z, entity);
		this.scaleHeight = scale;
		this.scaleWidth = scale;
		float previewScale = entity.geckoPreviewScale();
		// Applied only when isReRender is false, so a re-render pass does not add the preview
		// scale a second time.
		if (!isReRender && previewScale != 1f)
			poseStack.m_85841_(previewScale, previewScale, previewScale);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red,
				green, blue, alpha);
	}

	@Override
	protected float getDeathMaxRotation(SpiderMothEntity entityLivingBaseIn) {
		// A result of 0 removes the tilt that the base rotation step applies while the entity
		// dies.
		return 0;
	}

	@Override
	public Map<String, GeckoRendererBoneFrame> geckoRendererBones(net.minecraft.world.entity.Entity rawEntity, float partialTick) {
		if (!(rawEntity instanceof SpiderMothEntity entity))
			return Map.of();
		BakedGeoModel sourceModel = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		PoseStack raw = new PoseStack();
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		// A non-finite scale would make every frame non-finite, so the method returns an empty map
		// instead.
		float visualScale = (float) SpiderMothDwellerEntityVisualScaleProcedure.execute(world, x, y, z, entity);
		if (!Float.isFinite(visualScale))
			return Map.of();
		raw.m_85841_(visualScale, visualScale, visualScale);
		boolean shouldSit = entity.m_20159_()
				&& entity.m_20202_() != null
				&& entity.m_20202_().shouldRiderSit();
		// Body and head yaw are interpolated by partialTick, and the head yaw is kept relative to
		// the body.
		float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
		float netHeadYaw = headYaw - bodyYaw;
		// While riding a living vehicle, the body follows the vehicle's yaw and the head offset is
		// limited to ±85. Example: head 100, vehicle body 0, so the difference is 85 after
		// clamping and bodyYaw is 15. Since 85² = 7225 > 2500, the body moves 20% of 85 toward the
		// head and becomes 32. netHeadYaw is then 68.
		if (shouldSit && entity.m_20202_() instanceof LivingEntity vehicle) {
			bodyYaw = Mth.m_14189_(partialTick, vehicle.f_20884_, vehicle.f_20883_);
			float clamped = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
			bodyYaw = headYaw - clamped;
			if (clamped * clamped > 2500f)
				bodyYaw += clamped * 0.2f;
			netHeadYaw = headYaw - bodyYaw;
		}
		// A sleeping entity with a bed direction is shifted against that direction's x and z by
		// m_20236_(Pose.STANDING) minus 0.1.
		if (entity.m_20089_() == Pose.SLEEPING) {
			Direction bed = entity.m_21259_();
			if (bed != null) {
				float offset = entity.m_20236_(Pose.STANDING) - 0.1f;
				raw.m_252880_(-bed.m_122429_() * offset, 0f, -bed.m_122431_() * offset);
			}
		}
		// Goes through the overridden applyRotations, so the yaw from ultimateSampleVisualYaw is
		// used here as well.
		this.applyRotations(entity, raw, entity.f_19797_ + partialTick, bodyYaw, partialTick);
		// Only run the animation controllers here if no IK pose has already been evaluated this frame
		if (!GeckoRendererSources.hasEvaluatedIkPose(entity)) {
			float limbSwing = 0f;
			float limbAmount = 0f;
			// Limbs stay at zero while sitting or when m_6084_() is false; otherwise swing is
			// tripled when m_6162_() is true and amount is capped at 1.
			if (!shouldSit && entity.m_6084_()) {
				limbAmount = entity.f_267362_.m_267711_(partialTick);
				limbSwing = entity.f_267362_.m_267590_(partialTick);
				if (entity.m_6162_())
					limbSwing *= 3f;
				limbAmount = Math.min(1f, limbAmount);
			}
			float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
			Vec3 velocity = entity.m_20184_();
			// Moving needs the mean of |x| and |z| velocity to reach the threshold and limbAmount
			// to be non-zero. Example: velocity (0.03, 0, -0.01) gives a mean of 0.02.
			boolean moving = (float) (Math.abs(velocity.f_82479_) + Math.abs(velocity.f_82481_)) / 2f >= this
					.getMotionAnimThreshold(entity)
					&& limbAmount != 0f;
			AnimationState<SpiderMothEntity> state = new AnimationState<>(entity, limbSwing, limbAmount, partialTick, moving);
			state.setData(DataTickets.TICK, entity.getTick(entity));
			state.setData(DataTickets.ENTITY, entity);
			// Head yaw and pitch are negated before they are passed to the model data.
			state.setData(DataTickets.ENTITY_MODEL_DATA,
					new EntityModelData(shouldSit, entity.m_6162_(), -netHeadYaw, -headPitch));
			// Extra state data is added before handleAnimations so the controllers can read it.
			this.getGeoModel().addAdditionalStateData(entity, this.getInstanceId(entity), state::setData);
			this.getGeoModel().handleAnimations(entity, this.getInstanceId(entity), state);
		}
		// This small lift is applied after rotation and animation, so the model frame and every
		// bone frame include it.
		raw.m_252880_(0f, 0.01f, 0f);
		LinkedHashMap<String, GeckoRendererBoneFrame> result = new LinkedHashMap<>();
		// Frame positions are offsets from this interpolated entity position.
		Vec3 origin = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
		GeckoRendererBoneFrame modelFrame = GeckoRendererSources.modelFrame(raw, origin);
		if (modelFrame.finite())
			result.put(GeckoRendererSources.MODEL_FRAME, modelFrame);
		java.util.Set<String> requested = GeckoRendererSources.requestedBones(rawEntity);
		// When bones are requested, only their hierarchy is walked; the map is capped at 1024
		// entries in total.
		java.util.Set<GeoBone> selected = GeckoRendererSources.selectedHierarchy(sourceModel.topLevelBones(), requested, GeoBone::getName, bone -> bone.getChildBones());
		for (GeoBone root : sourceModel.topLevelBones()) {
			if (result.size() >= 1024)
				break;
			geckoRendererWalk(raw, root, origin, result, 0, requested, selected);
		}
		// Returns an unmodifiable copy of the collected frames.
		return Map.copyOf(result);
	}

	// Walks the bone hierarchy, recording a world-space frame (position and axes) for each requested bone
	private static void geckoRendererWalk(PoseStack raw, GeoBone bone, Vec3 origin,
			Map<String, GeckoRendererBoneFrame> result, int depth,
			java.util.Set<String> requested, java.util.Set<?> selected) {
		// Stops the walk at 1024 entries or past depth 128, and skips bones outside a non-null
		// selection.
		if (result.size() >= 1024 || depth > 128 || (selected != null && !selected.contains(bone)))
			return;
		// Pushes the pose here, and the pop in finally keeps the stack balanced even if a
		// transform throws.
		raw.m_85836_();
		try {
			// This transform order matches how GeckoLib positions a bone for drawing, so the
			// frames line up with the drawn model.
			RenderUtils.translateMatrixToBone(raw, bone);
			RenderUtils.translateToPivotPoint(raw, bone);
			RenderUtils.rotateMatrixAroundBone(raw, bone);
			RenderUtils.scaleMatrixForBone(raw, bone);
			// A null request set records every bone that is visited.
			if (requested == null || requested.contains(bone.getName())) {
				Matrix4f m = raw.m_85850_().m_252922_();
				// Each axis is a transformed unit point minus the transformed origin, so its
				// length carries the bone's scale as well as its direction.
				Vector3f p = m.transformPosition(new Vector3f());
				Vector3f x = m.transformPosition(new Vector3f(1f, 0f, 0f));
				Vector3f y = m.transformPosition(new Vector3f(0f, 1f, 0f));
				Vector3f z = m.transformPosition(new Vector3f(0f, 0f, 1f));
				GeckoRendererBoneFrame frame = new GeckoRendererBoneFrame(origin.m_82520_(p.x, p.y, p.z),
						new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
						new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
				if (frame.finite())
					result.put(bone.getName(), frame);
			}
			// The pivot offset is undone before recursing, so each child starts from its parent's
			// transform as in normal drawing.
			RenderUtils.translateAwayFromPivotPoint(raw, bone);
			for (GeoBone child : bone.getChildBones()) {
				if (result.size() >= 1024)
					return;
				geckoRendererWalk(raw, child, origin, result, depth + 1, requested, selected);
			}
		} finally {
			raw.m_85849_();
		}
	}

	private float ultimateVisualYaw(SpiderMothEntity entity, float partialTick, float vanillaYaw) {
		float yaw = entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
		return yaw;
	}

	@Override
	protected void applyRotations(SpiderMothEntity entity, PoseStack stack, float age, float bodyYaw, float partialTick) {
		// The body yaw is replaced by the entity's sampled visual yaw before the base rotation
		// runs.
		super.applyRotations(entity, stack, age, this.ultimateVisualYaw(entity, partialTick, bodyYaw), partialTick);
	}

	@Override
	public void actuallyRender(PoseStack stack, SpiderMothEntity entity, BakedGeoModel model, RenderType type,
			MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light,
			int overlay, float red, float green, float blue, float alpha) {
		// The previous values are saved and restored in finally, so a nested or re-render call
		// cannot leak state into the outer draw.
		AnimatedWorldMesh.Capture previous = this.gpuCapture;
		this.gpuCapture = null;
		boolean previousShaderCache = this.useShaderBoneCache;
		this.useShaderBoneCache = !reRender && type != null && this.geckoGlowMask == null
				&& AnimatedWorldMesh.usesIrisEntityBuffers();
		// A re-render passes null here; the value returned is handed back to restoreDraw when the
		// draw ends.
		net.minecraft.world.entity.Entity ground = AnimationGroundSupport.enterDraw(reRender ? null : entity);
		try {
			// Mesh capture is tried only on a first pass with a render type and no glow mask.
			if (!reRender && AnimatedWorldMesh.available() && type != null && this.geckoGlowMask == null) {
				ResourceLocation texture = this.m_5478_(entity);
				AnimatedWorldMesh.Mesh mesh = AnimatedWorldMesh.select(model, entity, type, texture, buffers, alpha);
				if (mesh != null)
					this.gpuCapture = new AnimatedWorldMesh.Capture(mesh, type == RenderType.m_110473_(texture));
			}
			super.actuallyRender(stack, entity, model, type, buffers, vertices, reRender, partial, light, overlay, red, green,
					blue, alpha);
			// Submitted only after the base render has run, because sampling happens during that
			// render's bone traversal.
			if (this.gpuCapture != null)
				this.gpuCapture.submit(type, (MultiBufferSource.BufferSource) buffers, light, overlay, red, green, blue, alpha);
		} finally {
			this.gpuCapture = previous;
			this.useShaderBoneCache = previousShaderCache;
			AnimationGroundSupport.restoreDraw(ground);
		}
	}

	@Override
	public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// While capturing, a bone only records its transform and emits no vertices.
		if (this.gpuCapture != null) {
			this.gpuCapture.sample(bone, stack);
		} else {
			// The base cube drawing is used when the shader cache is off or when
			// CubeGeometrySupport.renderBone returns false.
			if (!this.useShaderBoneCache
					|| !CubeGeometrySupport.renderBone(bone, stack, vertices, light, overlay, red, green, blue, alpha))
				super.renderCubesOfBone(stack, bone, vertices, light, overlay, red, green, blue, alpha);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		// An entity of another type gets zero bounds.
		if (!(raw instanceof SpiderMothEntity entity))
			return new double[3];
		Level world = entity.m_9236_();
		double x = entity.m_20185_();
		double y = entity.m_20186_();
		double z = entity.m_20189_();
		double scale = SpiderMothDwellerEntityVisualScaleProcedure.execute(world, x, y, z, entity);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
		// The model's bounds are scaled by the visual scale on all three axes; unlike
		// geckoRendererBones, no finite check is made here.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale, scale, scale);
	}

	// Runs the draw with the given glow mask active, restoring the previous mask afterwards
	public void geckoGlowPass(ResourceLocation texture, Runnable draw) {
		// The mask is restored in finally even if draw throws.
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
		// Under a glow mask, cubes the mask marks as not visible are skipped entirely.
		if (this.geckoGlowMask != null && !GlowMaskSupport.visible(cube, this.geckoGlowMask))
			return;
		// The base cube drawing is used only when CubeGeometrySupport.render returns false.
		if (!CubeGeometrySupport.render(cube, stack, vertices, light, overlay, red, green, blue, alpha))
			super.renderCube(stack, cube, vertices, light, overlay, red, green, blue, alpha);
	}
}
