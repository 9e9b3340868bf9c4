/*
 * Renders SpiderLarvaeEntity through GeckoLib at 1.4 times its preview scale, with cutout textures
 * while it is visible. addRenderData stores that factor in the render state under VISUAL_SCALE.
 * scaleModelForRender and geckoRendererDefaultBounds read it back, so drawn size and reported
 * bounds grow together. The texture and bounds queries each build a separate render state per
 * call. geckoGlowPass sets the glow-mask field only while its callback runs, and submitRenderTasks
 * checks that field first when choosing between glow, animated-mesh, cube and default GeckoLib
 * submission.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderLarvaeEntity;
import net.lanvirel.entity.layer.SpiderLarvaeLayer;
import net.lanvirel.entity.model.SpiderLarvaeModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class SpiderLarvaeRenderer extends GeoEntityRenderer<SpiderLarvaeEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Size factor key, written in addRenderData and read when scaling and when computing bounds,
	 * with 1.0 as the fallback in both readers.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_larvae_visual_scale", Float.class);
	/**
	 * Null outside geckoGlowPass; while set, submitRenderTasks sends any frame with a real model
	 * and render type down the glow-mask path.
	 */
	private Identifier geckoGlowMask;

	public SpiderLarvaeRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderLarvaeModel());
		this.shadowRadius = 0.1F;
		this.withRenderLayer(new SpiderLarvaeLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		return !renderState.isInvisible ? RenderTypes.entityCutout(texture) : super.getRenderType(renderState, texture);
	}

	/**
	 * Hides the hitbox and tag_name bones and their children when the model has them, then passes
	 * the snapshots to BonePoseSupport; ifPresent skips absent bones.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		net.lanvirel.client.renderer.BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderLarvaeEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// A preview scale of 1.0 stores 1.4, and a preview scale of 0.5 stores 0.7.
		renderState.addGeckolibData(VISUAL_SCALE, 1.4F * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Falls back to 1.0 when the state has no stored factor, leaving the given scale as is;
		// width 1.0 with a stored 1.4 becomes 1.4.
		float visualScale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * visualScale, heightScale * visualScale);
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTicks) {
		if (entity instanceof SpiderLarvaeEntity geckoEntity) {
			var state = createRenderState(geckoEntity, (Void) null);
			getGeoModel().addAdditionalStateData(geckoEntity, null, state);
			var texture = getGeoModel().getTextureResource(state);
			// Callers get "default" both for a null texture and, below, for any entity that is not
			// a SpiderLarvaeEntity.
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof SpiderLarvaeEntity geckoEntity) {
			var state = createRenderState(geckoEntity, (Void) null);
			getGeoModel().addAdditionalStateData(geckoEntity, null, state);
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			// x and z use scaleWidth and y uses scaleHeight, each multiplied by the visual scale
			// and the entity's scale; visual scale 1.4, scaleWidth 1.0 and entity scale 2.0 give a
			// factor of 2.8.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale * this.scaleWidth * geckoEntity.getScale(), visualScale * this.scaleHeight * geckoEntity.getScale(), visualScale * this.scaleWidth * geckoEntity.getScale());
		}
		return new double[3];
	}

	// Renders with the given glow mask for the duration of the callback, then restores the previous one
	public void geckoGlowPass(Identifier texture, Runnable runnable) {
		// Saving the previous mask lets glow passes nest, and the finally block restores it even
		// if the callback throws, so later frames do not stay on the glow path.
		var previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			runnable.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo, OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
		// The glow mask takes priority over every other path, but only when there is a render type
		// and the model is not the missing-model placeholder.
		if (this.geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType, this.geckoGlowMask, true);
			return;
		}
		var entityType = renderPassInfo.renderState().entityType;
		if (entityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
			var texture = getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		// The base GeckoLib path is reached only when the render type is null, or when the model
		// is the placeholder and the animated mesh did not take the frame.
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, nodeCollector, renderType);
			return;
		}
		super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
	}
}
