/*
 * Draws the sinker spider through GeckoLib at a fixed threefold visual scale times the entity's
 * preview scale, and hides the hitbox and tag_name bones. At state capture the body yaw is
 * replaced by one sampled from the entity, and the relative head yaw is zeroed while the entity
 * faces a target. The texture lookup and the bounds each build a throwaway render state to query
 * the model. submitRenderTasks tries the glow mask, the animated world mesh, cube geometry, then
 * GeckoLib's default, and geckoGlowPass sets the mask only while its callback runs.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderSinkerEntity;
import net.lanvirel.entity.layer.SpiderSinkerLayer;
import net.lanvirel.entity.model.SpiderSinkerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderSinkerRenderer extends GeoEntityRenderer<SpiderSinkerEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state slot for the size multiplier; readers here default it to 1.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_sinker_visual_scale", Float.class);

	/**
	 * Non-null only inside a geckoGlowPass callback; while set, submitRenderTasks takes the glow
	 * path.
	 */
	private Identifier geckoGlowMask;

	public SpiderSinkerRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderSinkerModel());
		this.shadowRadius = 0f;

		withRenderLayer(new SpiderSinkerLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible spiders use cutout rendering; invisible ones fall back to GeckoLib's choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones and their children are skipped before BonePoseSupport
		// adjusts the rest.
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
    public void addRenderData(SpiderSinkerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// The scale is fixed at 3, so a preview scale of 1 stores 3 and one of 0.5 stores 1.5.
		float scale = 3.0F;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A missing scale reads as 1, leaving GeckoLib's width and height factors as they are.
		float visualScale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * visualScale, heightScale * visualScale);
	}

	/**
	 * A death rotation of 0 keeps the corpse upright.
	 */
	protected float getDeathMaxRotation(GeoRenderState entityRenderState) {
		return 0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderSinkerEntity entity) {
			// Other entity types and a null texture both yield the string "default".
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	// Visual body yaw as sampled by the entity for the given partial tick.
	private float ultimateVisualYaw(SpiderSinkerEntity entity, float partialTick, float vanillaBodyYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaBodyYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderSinkerEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);

		// GeckoLib's body-yaw slot is read first, falling back to the vanilla bodyRot captured by
		// super.
		float vanillaBodyYaw = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float visualYaw = this.ultimateVisualYaw(entity, partialTick, vanillaBodyYaw);

		// Replace the body yaw with the entity's visual yaw.
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, visualYaw);
		// Writing both the slot and bodyRot gives GeckoLib and vanilla readers the same yaw.
		state.bodyRot = visualYaw;

		// While facing a target, the head yaw relative to the body is cleared.
		if (entity.ultimateFacingTarget() != null) {
			state.yRot = 0f;
			state.addGeckolibData(DataTickets.ENTITY_YAW, 0f);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderSinkerEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			// Width and depth scale by scaleWidth and height by scaleHeight, each times the stored
			// scale (normally 3 times preview scale) and the entity's scale.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale * this.scaleWidth * entity.getScale(), visualScale * this.scaleHeight * entity.getScale(), visualScale * this.scaleWidth * entity.getScale());
		}
		// Entities of other types report an empty box.
		return new double[]{0, 0, 0};
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// The outer mask is restored in finally, even if draw throws.
		Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
    public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo, OrderedSubmitNodeCollector submitNodeCollector, RenderType renderType) {
		// The glow path needs a mask, a render type and a loaded model.
		if (this.geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, submitNodeCollector, renderType, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = renderPassInfo.renderState().entityType;
		if (entityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(renderPassInfo.renderState());
			// The mesh is keyed by the entity type's registry id; a false return falls through.
			if (AnimatedWorldMesh.submit(renderPassInfo, submitNodeCollector, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, submitNodeCollector, renderType);
			return;
		}
		// Reached only with a null render type or the missing-model placeholder.
		super.submitRenderTasks(renderPassInfo, submitNodeCollector, renderType);
	}
}
