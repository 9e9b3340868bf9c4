/*
 * Renders the scorpion impaler through GeckoLib with a scaled model and a terrain-following body
 * rotation. addRenderData stores a visual scale and rotation angles in the render state.
 * scaleModelForRender and adjustRenderPose read these back during the pass; the pose step rotates
 * about the pivot of the model's largest top-level bone. submitRenderTasks tries a glow-mask draw
 * while geckoGlowPass is active, then an animated world mesh, then cube geometry, and only then
 * GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.lanvirel.client.UltimateModelRotation;
import net.lanvirel.entity.ScorpionImpalerEntity;
import net.lanvirel.entity.model.ScorpionImpalerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScorpionImpalerRenderer extends GeoEntityRenderer<ScorpionImpalerEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_scorpion_impaler_visual_scale", Float.class);

	public ScorpionImpalerRenderer(EntityRendererProvider.Context context) {
		super(context, new ScorpionImpalerModel());
		this.shadowRadius = 2f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities use a cutout type for the texture; invisible ones keep GeckoLib's
		// choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Both helper bones and all their children are hidden before BonePoseSupport adjusts the
		// remaining bones.
		snapshots.ifPresent("hitbox", bone -> bone.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", bone -> bone.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(ScorpionImpalerEntity animatable, Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		// The base scale of 20 is multiplied by the entity's preview factor, so a factor of 0.5
		// yields 10.
		float scale = 20.0F;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
		renderState.addGeckolibData(ULTIMATE_ROTATION, ultimateRotation(animatable, partialTick));
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale,
			float heightScale) {
		// Missing scale data defaults to 1; width and height are multiplied by the same factor.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	/**
	 * A maximum death rotation of zero means the dying model is not tilted.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	/** Body pivot cached per baked model. */
	private final Map<Object, UltimateModelRotation.Pivot> ultimateRotationPivots = new WeakHashMap<>();

	private UltimateModelRotation.Pivot ultimateRotationPivot(BakedGeoModel model) {
		// A null model gets the zero pivot, and nothing is cached for it.
		if (model == null)
			return UltimateModelRotation.Pivot.ZERO;
		UltimateModelRotation.Pivot cached = ultimateRotationPivots.get(model);
		if (cached != null)
			return cached;

		// The pivot comes from the top-level bone with the most descendants.
		GeoBone chosen = null;
		// Starting at -1 lets the first eligible bone win the first comparison. Because the test
		// is strict, ties keep the earlier bone, so counts 3, 5, 5 pick the second bone.
		int largest = -1;
		for (GeoBone root : model.topLevelBones()) {
			String boneName = root.name();
			if (boneName.equals("hitbox") || boneName.equals("tag_name"))
				continue;
			int size = ultimateRotationBoneCount(root);
			if (size > largest) {
				largest = size;
				chosen = root;
			}
		}

		// Bone pivots are divided by 16 to turn model pixels into block units; if only helper
		// bones exist, the pivot is zero.
		UltimateModelRotation.Pivot pivot = chosen == null ? UltimateModelRotation.Pivot.ZERO
				: new UltimateModelRotation.Pivot(chosen.pivotX() / 16.0, chosen.pivotY() / 16.0, chosen.pivotZ() / 16.0);
		ultimateRotationPivots.put(model, pivot);
		return pivot;
	}

	private static int ultimateRotationBoneCount(GeoBone bone) {
		// Counts the bone itself plus all its descendants, so a bone with two childless children
		// counts as 3.
		int count = 1;
		for (GeoBone child : bone.children())
			count += ultimateRotationBoneCount(child);
		return count;
	}

	/** Rotation sampling state per entity. */
	private final Map<ScorpionImpalerEntity, UltimateModelRotation> ultimateRotationCache = new WeakHashMap<>();

	private UltimateModelRotation.Angles ultimateRotation(ScorpionImpalerEntity entity, float partialTick) {
		Level world = entity.level();
		long tick = world.getGameTime();
		// Creates one rotation sampler per entity on first render; the weak map lets the sampler
		// go once the entity is collected.
		UltimateModelRotation cache = ultimateRotationCache.computeIfAbsent(entity, key -> new UltimateModelRotation());
		if (cache.needsSample(world, tick)) {
			double pitch = 0.0, yaw = 0.0, roll = 0.0;
			entity.getX();
			entity.getY();
			entity.getZ();
			pitch = 0.0D;
			yaw = 0.0D;
			roll = 0.0D;
			// Base pitch, yaw and roll are stored as zero; only the terrain pitch is derived from
			// the entity and the world.
			cache.sampleTerrainPitch(entity, world, tick, 3.5, 0.5, 60.0, 65.0, true);
			cache.sample(world, tick, pitch, yaw, roll);
		}
		// Returns the interpolated angles for this partial tick, with the terrain pitch attached.
		return cache.withTerrainPitch(cache.angles(partialTick, true), partialTick);
	}

	private void ultimateApplyRotation(PoseStack stack, UltimateModelRotation.Angles angles, UltimateModelRotation.Pivot bodyPivot) {
		if (angles == null)
			return;
		// Terrain pitch rotates about the current origin, before and independent of the body
		// pivot.
		if (angles.terrainPitch() != 0.0F)
			stack.mulPose(Axis.XP.rotationDegrees(angles.terrainPitch()));

		// With no body angles, the pivot translation is skipped entirely.
		if (angles.pitch() == 0.0F && angles.yaw() == 0.0F && angles.roll() == 0.0F)
			return;

		double pivotX = bodyPivot.x(), pivotY = bodyPivot.y(), pivotZ = bodyPivot.z();
		// Translating to the pivot, rotating, then translating back turns the model about the body
		// pivot. Yaw comes first, so pitch and roll act in the yawed frame.
		stack.translate(pivotX, pivotY, pivotZ);
		stack.mulPose(Axis.YP.rotationDegrees(angles.yaw()));
		stack.mulPose(Axis.XP.rotationDegrees(angles.pitch()));
		stack.mulPose(Axis.ZP.rotationDegrees(angles.roll()));
		stack.translate(-pivotX, -pivotY, -pivotZ);
	}

	private static final DataTicket<UltimateModelRotation.Angles> ULTIMATE_ROTATION = DataTicket.create("lanvirel_scorpion_impaler_model_rotation", UltimateModelRotation.Angles.class);

	private Identifier geckoGlowMask;

	@Override
	public void adjustRenderPose(RenderPassInfo<LivingEntityRenderState> pass) {
		super.adjustRenderPose(pass);
		// Runs after GeckoLib's own pose adjustments, and falls back to Angles.ZERO when no angles
		// were stored.
		ultimateApplyRotation(pass.poseStack(), pass.renderState().getOrDefaultGeckolibData(ULTIMATE_ROTATION, UltimateModelRotation.Angles.ZERO), ultimateRotationPivot(pass.model()));
	}

	@Override
	protected boolean affectedByCulling(ScorpionImpalerEntity entity) {
		// Returning false keeps the entity from being skipped by frustum culling.
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof ScorpionImpalerEntity entity) {
			// The temporary state is filled with the model's extra state data, so the texture
			// lookup matches rendering. A null texture or any other entity type yields "default".
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(ScorpionImpalerEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(ScorpionImpalerEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// The body yaw falls back to bodyRot. The entity's visual yaw then overwrites both the
		// GeckoLib data and the vanilla field, so the two agree.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
		// While a facing target exists, entity yaw is zeroed in both the state field and the
		// GeckoLib ticket.
		if (entity.ultimateFacingTarget() != null) {
			state.yRot = 0.0F;
			state.addGeckolibData(DataTickets.ENTITY_YAW, 0.0F);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ScorpionImpalerEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1F);
			// Model bounds are scaled by visual scale times renderer scale times entity scale,
			// with the width scale used on x and z. For example, scale 20 with all other factors
			// at 1 gives twentyfold bounds.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		// Other entity types get a zero-filled array of three values.
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = this.geckoGlowMask;
		// The previous mask is restored in finally, so nested passes get their outer mask back and
		// an exception in draw cannot leave the mask set.
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks,
			RenderType type) {
		// While a glow mask is active, the glow submission replaces every other path for this
		// pass.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// Visible entities with a known type first try the animated world mesh, keyed by the
		// type's registry id; a true result means it handled the draw.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			String sourceId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString();
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, sourceId))
				return;
		}
		// Otherwise cube geometry handles any real model; GeckoLib's default runs only for a null
		// type or a missingno model.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
