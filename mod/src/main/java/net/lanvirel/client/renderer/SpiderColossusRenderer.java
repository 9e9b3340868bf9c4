/*
 * Renders the spider colossus through GeckoLib, carrying extra per-frame data on the render state.
 * During state capture, addRenderData stores a visual scale and a sampled rotation, and
 * captureDefaultRenderState swaps in the entity's own visual body yaw. Later, scaleModelForRender
 * and adjustRenderPose read those values back to size the model and turn it around a pivot taken
 * from the model's bones. submitRenderTasks then picks one geometry path: a glow-mask pass set up
 * by geckoGlowPass, an animated world mesh, cube geometry, or GeckoLib's default. The texture and
 * bounds methods build a throwaway render state so callers can query the model outside a frame.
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
import net.lanvirel.entity.SpiderColossusEntity;
import net.lanvirel.entity.layer.SpiderColossusLayer;
import net.lanvirel.entity.model.SpiderColossusModel;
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

public class SpiderColossusRenderer
		extends
		GeoEntityRenderer<SpiderColossusEntity, LivingEntityRenderState>
		implements
			GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Size multiplier written in addRenderData and read back by scaleModelForRender and
	 * geckoRendererDefaultBounds, both of which fall back to 1 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket
			.create("lanvirel_spider_colossus_visual_scale", Float.class);

	public SpiderColossusRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderColossusModel());
		this.shadowRadius = 2f;
		this.withRenderLayer(new SpiderColossusLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState state,
			Identifier texture) {
		// Visible colossi draw with a cutout type, which discards transparent texels; invisible
		// ones keep GeckoLib's own choice.
		if (!state.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(state, texture);
	}

	public void adjustModelBonesForRender(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// The hitbox and tag_name bones and everything under them are never drawn; these are the
		// same two bones the pivot search skips.
		snapshots.ifPresent("hitbox",
				snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name",
				snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderColossusEntity animatable,
			Void relatedObject, LivingEntityRenderState state, float partialTick) {
		// With a preview scale of 1 the stored scale is 6, so the model draws at six times its
		// authored size.
		float scale = 6f;
		state.addGeckolibData(VISUAL_SCALE,
				scale * animatable.geckoPreviewScale());
		state.addGeckolibData(ULTIMATE_ROTATION,
				ultimateRotation(animatable, partialTick));
	}

	@Override
	public void scaleModelForRender(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState()
				.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		// Both axes get the same factor: width 1 and height 1 become 6 and 6 at the default scale.
		super.scaleModelForRender(renderPassInfo, widthScale * scale,
				heightScale * scale);
	}

	/**
	 * Returning zero leaves the model untilted while it dies.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0F;
	}

	/**
	 * Pivot per baked model, held weakly so this map does not keep a model alive.
	 */
	private final Map<Object, UltimateModelRotation.Pivot> ultimateRotationPivots = new WeakHashMap<>();

	/**
	 * Picks the top-level bone with the most bones beneath it as the rotation pivot and caches the
	 * result, so each model's tree is walked once.
	 */
	private UltimateModelRotation.Pivot ultimateRotationPivot(
			com.geckolib.cache.model.BakedGeoModel model) {
		if (model == null)
			return UltimateModelRotation.Pivot.ZERO;
		UltimateModelRotation.Pivot cached = ultimateRotationPivots.get(model);
		if (cached != null)
			return cached;
		GeoBone chosen = null;
		int largest = -1;
		for (GeoBone root : model.topLevelBones()) {
			String boneName = root.name();
			if (boneName.equals("hitbox") || boneName.equals("tag_name"))
				continue;
			int size = ultimateRotationBoneCount(root);
			// Strict greater-than keeps the first of several equally large roots.
			if (size > largest) {
				largest = size;
				chosen = root;
			}
		}
		// Bone pivots are in model pixels, so dividing by 16 gives block units: a pivot of (0, 24,
		// 0) becomes (0, 1.5, 0). With no eligible root the pivot is the origin.
		UltimateModelRotation.Pivot pivot = chosen == null
				? UltimateModelRotation.Pivot.ZERO
				: new UltimateModelRotation.Pivot(chosen.pivotX() / 16d,
						chosen.pivotY() / 16d, chosen.pivotZ() / 16d);
		ultimateRotationPivots.put(model, pivot);
		return pivot;
	}

	/**
	 * Counts the bone itself plus all its descendants recursively; a bone with two childless
	 * children gives 3.
	 */
	private static int ultimateRotationBoneCount(GeoBone bone) {
		int count = 1;
		for (GeoBone child : bone.children()) {
			count += ultimateRotationBoneCount(child);
		}
		return count;
	}

	/**
	 * One rotation sampler per entity, held weakly so entities that are gone drop out of the map.
	 */
	private final Map<SpiderColossusEntity, UltimateModelRotation> ultimateRotationCache = new WeakHashMap<>();

	private UltimateModelRotation.Angles ultimateRotation(
			SpiderColossusEntity entity, float partialTick) {
		Level world = entity.level();
		long tick = world.getGameTime();
		UltimateModelRotation cache = ultimateRotationCache.computeIfAbsent(
				entity, key -> new UltimateModelRotation());
		// New samples are taken only when needsSample reports one is due for this tick; the return
		// below runs every frame and interpolates with partialTick.
		if (cache.needsSample(world, tick)) {
			double pitch = 0D;
			double yaw = 0D;
			double roll = 0D;
			final double sampleX = entity.getX();
			final double sampleY = entity.getY();
			final double sampleZ = entity.getZ();
			pitch = 0;
			yaw = 0;
			roll = 0;
			// Only terrain pitch is measured here; the pitch, yaw and roll passed to sample are
			// all zero.
			cache.sampleTerrainPitch(entity, world, tick, 4d, 0.5d, 40d,
					50d, true);
			cache.sample(world, tick, pitch, yaw, roll);
		}
		return cache.withTerrainPitch(cache.angles(partialTick, true),
				partialTick);
	}

	private void ultimateApplyRotation(PoseStack stack,
			UltimateModelRotation.Angles angles,
			UltimateModelRotation.Pivot pivot) {
		if (angles == null)
			return;
		// Terrain pitch turns the pose about X at the current origin, without the pivot, and is
		// applied even when the other three angles are zero.
		if (angles.terrainPitch() != 0F) {
			stack.mulPose(Axis.XP.rotationDegrees(angles.terrainPitch()));
		}
		if (angles.pitch() == 0F && angles.yaw() == 0F && angles.roll() == 0F)
			return;
		double pivotX = pivot.x() + 0.0d;
		double pivotY = pivot.y() + 0.0d;
		double pivotZ = pivot.z() + 0.0d;
		// Translating to the pivot, rotating yaw, then pitch, then roll, and translating back
		// makes the model spin about the pivot bone rather than the origin.
		stack.translate(pivotX, pivotY, pivotZ);
		stack.mulPose(Axis.YP.rotationDegrees(angles.yaw()));
		stack.mulPose(Axis.XP.rotationDegrees(angles.pitch()));
		stack.mulPose(Axis.ZP.rotationDegrees(angles.roll()));
		stack.translate(-pivotX, -pivotY, -pivotZ);
	}

	private static final DataTicket<UltimateModelRotation.Angles> ULTIMATE_ROTATION = DataTicket
			.create("lanvirel_spider_colossus_model_rotation",
					UltimateModelRotation.Angles.class);
	/**
	 * Glow texture for the pass in progress; it is null outside geckoGlowPass, which sends
	 * submitRenderTasks down its normal paths.
	 */
	private Identifier geckoGlowMask;

	@Override
	public void adjustRenderPose(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo) {
		// Runs after GeckoLib's own pose so the colossus rotation stacks on top of it.
		super.adjustRenderPose(renderPassInfo);
		ultimateApplyRotation(renderPassInfo.poseStack(),
				renderPassInfo.renderState().getOrDefaultGeckolibData(
						ULTIMATE_ROTATION,
						UltimateModelRotation.Angles.ZERO),
				ultimateRotationPivot(renderPassInfo.model()));
	}

	@Override
	protected boolean affectedByCulling(SpiderColossusEntity entity) {
		// Never culled, so the renderer runs even when the entity's box is off screen.
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderColossusEntity living) {
			// Builds a fresh render state only to resolve the texture; other entities or a null
			// texture give "default".
			var state = createRenderState(living, null);
			getGeoModel().addAdditionalStateData(living, null, state);
			Identifier texture = getGeoModel().getTextureResource(state);
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(SpiderColossusEntity entity,
			float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderColossusEntity animatable,
			Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		super.captureDefaultRenderState(animatable, relatedObject, renderState,
				partialTick);
		// Reads GeckoLib's body yaw, or bodyRot when it is absent, and asks the entity for the yaw
		// to show. Both the ticket and bodyRot are overwritten so GeckoLib and vanilla code see
		// the same value.
		float original = renderState.getOrDefaultGeckolibData(
				DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
		float yaw = ultimateVisualYaw(animatable, partialTick, original);
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		renderState.bodyRot = yaw;
		// While the entity has a facing target, head yaw is zeroed in both places.
		if (animatable.ultimateFacingTarget() != null) {
			renderState.yRot = 0F;
			renderState.addGeckolibData(DataTickets.ENTITY_YAW, 0F);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderColossusEntity living) {
			var state = createRenderState(living, null);
			getGeoModel().addAdditionalStateData(living, null, state);
			var model = getGeoModel()
					.getBakedModel(getGeoModel().getModelResource(state));
			// The width factor passed on is visual scale × scaleWidth × entity scale, for example
			// 6 when the other two are 1.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * this.scaleWidth * living.getScale(),
					scale * this.scaleHeight * living.getScale(),
					scale * this.scaleWidth * living.getScale());
		}
		// Entities of any other type get a zero-size bound.
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Saves the previous mask and restores it in finally, so nested passes unwind in order and
		// an exception thrown by draw cannot leave a mask set for later frames.
		Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			OrderedSubmitNodeCollector tasks, RenderType type) {
		// The paths are tried in order, and the first that applies returns. The glow pass wins
		// over all others. The animated mesh is skipped for invisible entities and reports through
		// its result whether it handled the pass. A missing-model placeholder always falls through
		// to GeckoLib.
		if (this.geckoGlowMask != null && type != null
				&& !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, tasks, type,
					this.geckoGlowMask, true);
			return;
		}
		var entityType = renderPassInfo.renderState().entityType;
		if (entityType != null && type != null
				&& !renderPassInfo.renderState().isInvisible) {
			Identifier texture = getGeoModel()
					.getTextureResource(renderPassInfo.renderState());
			// The entity type's registry id is passed as a string key.
			if (AnimatedWorldMesh.submit(renderPassInfo, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType)
							.toString()))
				return;
		}
		if (type != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, tasks, type);
			return;
		}
		super.submitRenderTasks(renderPassInfo, tasks, type);
	}
}
