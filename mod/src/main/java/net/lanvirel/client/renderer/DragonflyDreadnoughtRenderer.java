/*
 * Renders a large GeckoLib creature scaled by a stored visual factor. It replaces the body yaw
 * with a value sampled from the entity each frame. captureDefaultRenderState rewrites the yaw
 * after the default capture. addRenderData and scaleModelForRender carry the size factor from
 * capture to drawing. Submission falls through glow mask, animated world mesh, cube geometry and
 * the GeckoLib default, in that order. The texture and bounds queries rebuild a render state on
 * demand for any entity passed in.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.DragonflyDreadnoughtEntity;
import net.lanvirel.entity.model.DragonflyDreadnoughtModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class DragonflyDreadnoughtRenderer extends GeoEntityRenderer<DragonflyDreadnoughtEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Key under which the per-frame size factor travels from addRenderData to scaleModelForRender.
	 * Missing means 1.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_dragonfly_dreadnought_visual_scale", Float.class);
	/**
	 * Set by geckoGlowPass for the length of its callback. Null otherwise.
	 */
	private Identifier geckoGlowMask;

	public DragonflyDreadnoughtRenderer(EntityRendererProvider.Context context) {
		super(context, new DragonflyDreadnoughtModel());
		// A small shadow, unlike the model's large visual scale.
		this.shadowRadius = 0.1f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Translucent for visible entities, so alpha in the texture shows through.
		return !renderState.isInvisible ? RenderTypes.entityTranslucent(texture) : super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones are hidden together with their whole subtree. Models
		// without them are unaffected.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));

		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	/**
	 * Example: a preview scale of 0.5 stores 3.0, and a preview scale of 1 stores 6.0.
	 */
	@Override
	public void addRenderData(DragonflyDreadnoughtEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {

		// Whole-model visual scale, applied in scaleModelForRender.
		float scale = 6.0f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {

		// Both axes get the same factor, so proportions are kept.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// No vanilla death roll.
		return 0f;
	}

	/**
	 * Another entity type, or a model that returns no texture, yields "default".
	 */
	@Override
	public String geckoRendererTexture(Entity raw, float partial) {

		if (!(raw instanceof DragonflyDreadnoughtEntity entity)) {
			return "default";
		}
		GeoRenderState state = this.createRenderState(entity, null);
		this.getGeoModel().addAdditionalStateData(entity, null, state);
		Identifier id = this.getGeoModel().getTextureResource(state);
		return id == null ? "default" : id.toString();
	}

	/**
	 * Delegates to the entity, which receives the yaw already captured as a fallback value.
	 */
	private float ultimateVisualYaw(DragonflyDreadnoughtEntity entity, float partialTick, float vanillaYaw) {

		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	/**
	 * Must run after super, because the override reads the body yaw that the default capture
	 * produced.
	 */
	@Override
	public void captureDefaultRenderState(DragonflyDreadnoughtEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// If GeckoLib stored no body yaw, the vanilla bodyRot is used as the starting value.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		// Both the GeckoLib data and bodyRot get the same yaw, so readers of either see one
		// rotation.
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {

		// Any other entity type gets three zeros.
		if (!(raw instanceof DragonflyDreadnoughtEntity entity)) {
			return new double[3];
		}
		GeoRenderState state = this.createRenderState(entity, null);
		this.getGeoModel().addAdditionalStateData(entity, null, state);
		var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
		double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f).floatValue();
		// Returns X, Y, Z extents. X and Z use scaleWidth, Y uses scaleHeight, each multiplied by
		// the visual factor and entity scale. For example, 6.0 × 1 × 1.5 gives 9.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
	}

	/**
	 * Restoring in finally means a throwing callback or a nested pass cannot leave a stale mask
	 * behind.
	 */
	public void geckoGlowPass(Identifier texture, Runnable draw) {

		Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {

		// During a glow pass with a usable model, only the glow mask is submitted.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// The mesh path needs a visible entity, an entity type and a render type. A true result
		// ends submission here.
		if (entityType == null || type == null || pass.renderState().isInvisible || !AnimatedWorldMesh.submit(pass, tasks, type, this.getGeoModel().getTextureResource(pass.renderState()), BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
			// If the mesh path is skipped or declines, cube geometry is used when the model is not
			// missingno.
			if (type != null && !pass.model().isMissingno()) {
				CubeGeometrySupport.submit(pass, tasks, type);
				return;
			}
			// Reached only for a null render type or a missingno model.
			super.submitRenderTasks(pass, tasks, type);
		}
	}
}
