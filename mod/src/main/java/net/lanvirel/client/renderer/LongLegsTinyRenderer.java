/*
 * Draws the tiny long-legs entity through GeckoLib at 0.9 times its preview scale, with no shadow
 * and an alpha-tested cutout texture. addRenderData stores that scale under its own data ticket.
 * scaleModelForRender and the default-bounds query read it back. Texture and bounds queries build
 * a fresh render state that the model fills. Submission tries a glow-mask pass, then an animated
 * world mesh keyed by entity type id, then cube geometry, and only then GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.LongLegsTinyEntity;
import net.lanvirel.entity.model.LongLegsTinyModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class LongLegsTinyRenderer extends GeoEntityRenderer<LongLegsTinyEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Its own id keeps this scale apart from the larger variant's ticket.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create(
			"lanvirel_long_legs_tiny_visual_scale", Float.class);
	/**
	 * Non-null only while geckoGlowPass runs its callback; submitRenderTasks then takes the
	 * glow-mask path.
	 */
	private Identifier geckoGlowMask;

	public LongLegsTinyRenderer(EntityRendererProvider.Context context) {
		super(context, new LongLegsTinyModel());
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState,
			Identifier texture) {
		// Invisible entities keep the superclass choice; visible ones use cutout with no blending.
		return renderState.isInvisible
				? super.getRenderType(renderState, texture)
				: RenderTypes.entityCutout(texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// Each helper bone is hidden with all its children; models lacking one are left as they
		// are.
		snapshots.ifPresent("hitbox",
				snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name",
				snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(LongLegsTinyEntity animatable, Void relatedObject,
			LivingEntityRenderState renderState, float partialTick) {
		// A preview scale of 1 gives 0.9; a preview scale of 2 gives 1.8.
		float scale = 0.90f;
		renderState.addGeckolibData(VISUAL_SCALE,
				scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			float widthScale, float heightScale) {
		// Without a stored scale the factor is 1.0, so width and height pass through unchanged.
		float visualScale = renderPassInfo.renderState()
				.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(
				renderPassInfo, widthScale * visualScale, heightScale * visualScale);
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		// Other entity types and a null texture both give "default".
		if (!(entity instanceof LongLegsTinyEntity animatable))
			return "default";
		GeoRenderState state = this.createRenderState(animatable, null);
		this.getGeoModel().addAdditionalStateData(animatable, null, state);
		Identifier texture = this.getGeoModel().getTextureResource(state);
		return texture == null ? "default" : texture.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (!(entity instanceof LongLegsTinyEntity animatable))
			return new double[3];
		GeoRenderState state = this.createRenderState(animatable, null);
		this.getGeoModel().addAdditionalStateData(animatable, null, state);
		BakedGeoModel model = this.getGeoModel().getBakedModel(
				this.getGeoModel().getModelResource(state));
		double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		// The width factor fills both horizontal entries: visual 0.9, scaleWidth 1 and entity
		// scale 2 give 1.8. Other entity types got three zeros above.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				visualScale * this.scaleWidth * animatable.getScale(),
				visualScale * this.scaleHeight * animatable.getScale(),
				visualScale * this.scaleWidth * animatable.getScale());
	}

	/**
	 * Restoring in finally unwinds nested passes and leaves no mask set after draw throws.
	 */
	public void geckoGlowPass(Identifier glowMask, Runnable draw) {
		Identifier previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = glowMask;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(
			RenderPassInfo<LivingEntityRenderState> pass,
			OrderedSubmitNodeCollector tasks, RenderType renderType) {
		// Glow needs a mask, a render type and a non-missingno model; otherwise the chain
		// continues.
		if (this.geckoGlowMask != null && renderType != null) {
			if (!pass.model().isMissingno()) {
				GlowMaskSupport.submit(
						pass, tasks, renderType, this.geckoGlowMask, true);
				return;
			}
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && renderType != null
				&& !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(
					pass.renderState());
			// A false return from the mesh submit falls through to cube geometry.
			if (AnimatedWorldMesh.submit(pass, tasks, renderType, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (renderType != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, renderType);
			return;
		}
		// Reached only with a null render type or the missingno model.
		super.submitRenderTasks(pass, tasks, renderType);
	}
}
