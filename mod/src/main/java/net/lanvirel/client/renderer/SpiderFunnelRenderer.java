/*
 * Draws the spider funnel entity through GeckoLib at a fixed fourfold visual scale, with the
 * hitbox and tag_name bones hidden. addRenderData stores the combined scale in the render state
 * under VISUAL_SCALE. scaleModelForRender and geckoRendererDefaultBounds then read it back, so
 * what is drawn and the reported bounds stay in step. geckoGlowPass sets the glow mask field for
 * one draw, and submitRenderTasks checks that field first, so glow drawing must be wrapped in
 * geckoGlowPass. The texture and bounds queries build a fresh render state from the entity instead
 * of using one from a live frame.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderFunnelEntity;
import net.lanvirel.entity.layer.SpiderFunnelLayer;
import net.lanvirel.entity.model.SpiderFunnelModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderFunnelRenderer extends GeoEntityRenderer<SpiderFunnelEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Carries the combined visual scale from addRenderData to scaleModelForRender and the bounds
	 * query; readers default to 1, so a state without it renders at model size.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_funnel_visual_scale",
			Float.class);
	/**
	 * Non-null only while geckoGlowPass is running its draw, which switches submitRenderTasks to
	 * the glow path.
	 */
	private Identifier geckoGlowMask;

	public SpiderFunnelRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderFunnelModel());
		// A zero radius means no shadow is drawn under this entity.
		this.shadowRadius = 0.0f;
		this.withRenderLayer(new SpiderFunnelLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities always use the cutout type for this texture; only invisible ones fall
		// back to GeckoLib's own choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The helper bones and their children are never drawn; ifPresent makes a model without
		// them a no-op.
		snapshots.ifPresent("hitbox", bone -> bone.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", bone -> bone.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderFunnelEntity animatable, Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		float scale = 4f;
		// The preview scale multiplies the fixed 4: a preview scale of 1 stores 4, and 0.5 stores
		// 2.
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale,
			float heightScale) {
		// The stored scale multiplies both incoming factors: width 1 and height 1 with a stored 4
		// pass 4 and 4 to GeckoLib.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// A maximum of zero keeps the body from rolling over while the entity dies.
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderFunnelEntity entity) {
			// Adding the model's extra state data lets the texture resolve as it would in a real
			// frame; a null id or another entity type yields "default".
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderFunnelEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			// Width scaling is applied to the x and z extents and height scaling to y: stored
			// scale 4, scaleWidth 1 and entity scale 1 give a factor of 4 on x and z.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		// Any other entity gets a three-element array of zeros.
		return new double[3];
	}

	// Runs the draw with the given glow mask active, restoring the previous mask afterwards
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Saving the old mask lets glow passes nest, and the finally block restores it even if the
		// draw throws.
		Identifier before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks,
			RenderType type) {
		// Paths are tried in order: glow mask, animated world mesh, cube geometry, then GeckoLib's
		// default. The glow and cube paths are skipped for the missingno placeholder model.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			// The mesh path is keyed by the entity type's registry id; a false result falls
			// through to the cube path.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Reached only when the render type is null or the model is missingno.
		super.submitRenderTasks(pass, tasks, type);
	}
}
