/*
 * Renders the web funnel GeckoLib model translucently at a fixed enlarged size and answers texture
 * and bounds queries for it. addRenderData writes a constant 1.3 times the preview scale into
 * VISUAL_SCALE, which scaleModelForRender multiplies into both model scales. Bone adjustment hides
 * the hitbox and tag_name bones and applies BonePoseSupport, with no head turning. Submission
 * prefers a glow mask set through geckoGlowPass, then AnimatedWorldMesh, then CubeGeometrySupport,
 * and leaves GeckoLib's own path for a null render type or the missingno model.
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

public class WebFunnelRenderer extends GeoEntityRenderer<WebFunnelEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Written per frame by addRenderData and read by scaleModelForRender, defaulting to 1.0 when
	 * missing.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_web_funnel_visual_scale", Float.class);
	/**
	 * Set only for the duration of geckoGlowPass; a non-null value diverts submission to the glow
	 * mask path.
	 */
	private Identifier geckoGlowMask;

	public WebFunnelRenderer(EntityRendererProvider.Context context) {
		super(context, new WebFunnelModel());
		AnimatedWorldMesh.init();
		this.shadowRadius = 1.0F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
		// Translucent whenever the entity is visible; invisibility defers to the base choice.
		if (!state.isInvisible) {
			return RenderTypes.entityTranslucent(texture);
		}
		return super.getRenderType(state, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hiding each bone with its children removes whole helper subtrees; absent bones cause no
		// error.
		snapshots.ifPresent("hitbox", bone -> bone.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", bone -> bone.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(WebFunnelEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// With a preview scale of 1.0 the stored value is 1.3, so the model draws 30% larger on
		// both axes.
		float scale = 1.3F;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		// A stored 1.3 turns incoming scales of 1 and 1 into 1.3 and 1.3 before the base scaling.
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof WebFunnelEntity entity) {
			// A state built just for this query, so no render pass has to be active.
			GeoRenderState state = ((GeoEntityRenderer) this).createRenderState(entity, (Void) null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			// Falls back to default for a null texture, matching the non-funnel case below.
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof WebFunnelEntity entity) {
			GeoRenderState state = ((GeoEntityRenderer) this).createRenderState(entity, (Void) null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// Depth reuses scaleWidth, so the three results are width, height, width of the model
			// box times the combined factors.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		// Any other entity yields three zeros.
		return new double[3];
	}

	// Renders with the given glow mask texture while draw runs, then restores the previous one
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// The finally block puts back the previous mask even when draw throws, so nested passes
		// unwind correctly.
		Identifier previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// A set mask takes precedence over all later paths whenever a render type and real model
		// exist.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// Only visible entities with a known type try the animated mesh, identified by their
		// registry id; on false the next path runs.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// A real model with a render type always stops here, so the base call below covers only a
		// null type or missingno.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
