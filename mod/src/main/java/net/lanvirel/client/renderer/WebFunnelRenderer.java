/*
 * Renders the funnel entity through GeckoLib, with a visual scale that flows from addRenderData,
 * through the render state under VISUAL_SCALE, into scaleModelForRender and the bounds query. It
 * also answers texture and bounds queries by building a fresh render state and filling it through
 * the model. While geckoGlowPass runs its Runnable, the shared geckoGlowMask field is set. Each
 * submitRenderTasks call in that window takes the mask-only glow path, and outside it a call tries
 * the animated mesh, then cube geometry, then GeckoLib's default drawing.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.WebFunnelEntity;
import net.lanvirel.entity.model.WebFunnelModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * GeckoLib renderer for WebFunnelEntity. It also supplies its texture and default model bounds to
 * the GeckoRenderer sources.
 */
public class WebFunnelRenderer extends GeoEntityRenderer<WebFunnelEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key for the combined scale, written in addRenderData and read later with a
	 * default of 1.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_web_funnel_visual_scale", Float.class);
	/**
	 * Holds a mask only while geckoGlowPass runs its pass, and is otherwise the value it held
	 * before that call.
	 */
	private Identifier geckoGlowMask;

	public WebFunnelRenderer(EntityRendererProvider.Context context) {
		super(context, new WebFunnelModel());
		this.shadowRadius = 1f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities get the translucent entity type for this texture, and invisible ones
		// keep GeckoLib's own choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityTranslucent(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones and their children are hidden, and ifPresent does nothing
		// for a bone the model lacks.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	/**
	 * Applies the fixed model scale times the entity's preview scale.
	 */
	@Override
	public void addRenderData(WebFunnelEntity entity, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// With a preview scale of 2, the stored value is 1.30 × 2 = 2.6.
		float proceduralScale = 1.30F;
		renderState.addGeckolibData(VISUAL_SCALE, proceduralScale * entity.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// If nothing was stored the factor is 1 and the sizes pass through unchanged, while a
		// stored 2.6 turns width and height scales of 1 into 2.6.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partialTick) {
		if (raw instanceof WebFunnelEntity entity) {
			// A throwaway state is filled by the model so the texture can be resolved without a
			// render pass.
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier texture = this.getGeoModel().getTextureResource(state);
			// A null texture and any other entity type both report "default".
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof WebFunnelEntity entity)) {
			// Any other entity type gets three zero extents.
			return new double[3];
		}
		GeoRenderState state = this.createRenderState(entity, null);
		this.getGeoModel().addAdditionalStateData(entity, null, state);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
		// Width, height and depth use scaleWidth, scaleHeight and scaleWidth again, so with scale
		// 1.3, scaleWidth 1 and entity scale 2, width and depth become 2.6.
		double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).doubleValue();
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
				scale * this.scaleWidth * entity.getScale());
	}

	/** Draws glow geometry with only its textured mask cubes visible. */
	public void geckoGlowPass(Identifier mask, Runnable pass) {
		// The finally block restores the previous mask, so an exception or a nested glow pass
		// leaves the field as it was.
		Identifier previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			pass.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// The glow path needs a render type and a real model, and when it applies it replaces the
		// normal paths below.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// The entity type's registry key string is passed along, and a false result falls
			// through to cube geometry.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Reached only with a null render type or a missingno model.
		super.submitRenderTasks(pass, tasks, type);
	}
}
