/*
 * Renders SpiderLarvaeTinyEntity through GeckoLib at 0.6 times its preview scale with no shadow,
 * using cutout textures while it is visible. The shrink factor is stored per frame under
 * VISUAL_SCALE by addRenderData. scaleModelForRender reads it back, and so does the bounds query,
 * so bounds shrink with the model. The texture and bounds queries build their own render state and
 * feed it the model's extra state data before asking for a texture or baked model.
 * submitRenderTasks tries, in order, a glow mask set by geckoGlowPass, the animated world mesh,
 * cube geometry, and finally the base GeckoLib submission.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderLarvaeTinyEntity;
import net.lanvirel.entity.layer.SpiderLarvaeTinyLayer;
import net.lanvirel.entity.model.SpiderLarvaeTinyModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class SpiderLarvaeTinyRenderer extends GeoEntityRenderer<SpiderLarvaeTinyEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Shrink factor key, separate from the larger larvae's key, so each renderer reads only the
	 * value it wrote itself.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_larvae_tiny_visual_scale", Float.class);
	/**
	 * Set only inside geckoGlowPass and restored when it returns; a non-null value diverts
	 * submitRenderTasks to GlowMaskSupport.
	 */
	private Identifier geckoGlowMask;

	public SpiderLarvaeTinyRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderLarvaeTinyModel());
		this.shadowRadius = 0.0F;
		this.withRenderLayer(new SpiderLarvaeTinyLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities draw the texture as cutout; invisible ones keep the base renderer's
		// choice of render type.
		return !renderState.isInvisible ? RenderTypes.entityCutout(texture) : super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		net.lanvirel.client.renderer.BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderLarvaeTinyEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// A preview scale of 1.0 stores 0.6, and a preview scale of 2.0 stores 1.2.
		renderState.addGeckolibData(VISUAL_SCALE, 0.6F * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float visualScale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		// Without a stored factor the given scale passes through unchanged; with 0.6 stored, a
		// width scale of 1.0 becomes 0.6.
		super.scaleModelForRender(renderPassInfo, widthScale * visualScale, heightScale * visualScale);
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTicks) {
		if (entity instanceof SpiderLarvaeTinyEntity geckoEntity) {
			var state = createRenderState(geckoEntity, (Void) null);
			// The extra state data is added before the lookup, so the texture the model picks can
			// depend on it just as in a normal frame.
			getGeoModel().addAdditionalStateData(geckoEntity, null, state);
			var texture = getGeoModel().getTextureResource(state);
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof SpiderLarvaeTinyEntity geckoEntity) {
			var state = createRenderState(geckoEntity, (Void) null);
			getGeoModel().addAdditionalStateData(geckoEntity, null, state);
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			// Each axis is multiplied by visual scale, the renderer's width or height scale, and
			// the entity's scale; 0.6 × 1.0 × 1.0 gives 0.6 on x and z.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale * this.scaleWidth * geckoEntity.getScale(), visualScale * this.scaleHeight * geckoEntity.getScale(), visualScale * this.scaleWidth * geckoEntity.getScale());
		}
		// Other entity types yield three zero extents.
		return new double[3];
	}

	// Renders with the given glow mask for the duration of the callback, then restores the previous one
	public void geckoGlowPass(Identifier texture, Runnable runnable) {
		// Keeping the outer mask allows nested passes, and the finally block puts it back even if
		// rendering throws.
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
		if (this.geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType, this.geckoGlowMask, true);
			return;
		}
		var entityType = renderPassInfo.renderState().entityType;
		// Only visible entities with a known type try the animated mesh, keyed by the type's
		// registry name; a false return falls through to cube geometry.
		if (entityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
			var texture = getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		// Cube geometry needs a render type and a model other than the missing-model placeholder;
		// otherwise GeckoLib's own submission runs.
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, nodeCollector, renderType);
			return;
		}
		super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
	}
}
