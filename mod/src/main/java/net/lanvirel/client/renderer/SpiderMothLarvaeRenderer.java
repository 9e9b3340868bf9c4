/*
 * Renders the larvae as a small GeckoLib entity with cutout textures and a shrinking scale factor.
 * The scale flows from addRenderData through the render state into scaleModelForRender. A glow
 * texture set by geckoGlowPass redirects submitRenderTasks for the length of its callback.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderMothLarvaeEntity;
import net.lanvirel.entity.layer.SpiderMothLarvaeLayer;
import net.lanvirel.entity.model.SpiderMothLarvaeModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderMothLarvaeRenderer extends GeoEntityRenderer<SpiderMothLarvaeEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Per-frame scale key, defaulted to 1.0 wherever it is read.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_moth_larvae_visual_scale", Float.class);

	private Identifier geckoGlowMask;

	public SpiderMothLarvaeRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderMothLarvaeModel());
		this.shadowRadius = 0.6f;
		this.withRenderLayer(new SpiderMothLarvaeLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible larvae use cutout rendering; invisible ones defer to the GeckoLib choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderMothLarvaeEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// The 0.45 base shrinks the model; with a preview scale of 2 the stored factor is 0.9.
		float BASE_SCALE = 0.45f;
		renderState.addGeckolibData(VISUAL_SCALE, BASE_SCALE * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		// Both axes get the same factor, so the model's proportions are kept.
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	/**
	 * Zero maximum rotation means no death tilt.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0f;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderMothLarvaeEntity entity) {
			// Render state is rebuilt here on each call, so the answer reflects the entity's
			// current data.
			var state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			var id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderMothLarvaeEntity entity) {
			var state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			// e.g. a stored factor of 0.45, scaleWidth 1 and entity scale 1 give width and depth
			// factors of 0.45.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		// Entities of other types get a zero-filled three-element array.
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Save and restore in finally keeps an outer mask intact after nested or failing draws.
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
		// Glow passes need a render type and a real model; otherwise control falls to the mesh
		// paths.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno())
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
		else {
			EntityType<?> entityType = pass.renderState().entityType;
			if (entityType != null && type != null && !pass.renderState().isInvisible) {
				Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
				// The registry key string of the entity type is what identifies the mesh to the
				// submitter.
				if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
					return;
			}
			// Null types and missingno models end in the GeckoLib default submission.
			if (type != null && !pass.model().isMissingno()) {
				CubeGeometrySupport.submit(pass, tasks, type);
			} else
				super.submitRenderTasks(pass, tasks, type);
		}
	}
}
