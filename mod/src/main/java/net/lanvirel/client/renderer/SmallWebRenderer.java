/*
 * Renders the small web entity through a GeckoLib model at half size times its preview scale.
 * addRenderData stores that product under VISUAL_SCALE, and scaleModelForRender and
 * geckoRendererDefaultBounds read it back with 1 as the fallback. geckoGlowPass sets geckoGlowMask
 * only while its draw callback runs, and submitRenderTasks checks that field before trying the
 * animated world mesh, then cube geometry, then the parent's submit.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SmallWebEntity;
import net.lanvirel.entity.model.SmallWebModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public class SmallWebRenderer extends GeoEntityRenderer<SmallWebEntity, LivingEntityRenderState>
		implements
			GeckoRendererTextureSource,
			GeckoRendererBoundsSource {
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_small_web_visual_scale", Float.class);
	/**
	 * Glow texture for the geckoGlowPass in progress, null otherwise.
	 */
	private Identifier geckoGlowMask;

	public SmallWebRenderer(EntityRendererProvider.Context context) {
		super(context, new SmallWebModel());
		// A zero radius means no ground shadow is drawn under the web.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities get the cutout type; invisible ones defer to the parent.
		if (!renderState.isInvisible)
			return net.minecraft.client.renderer.rendertype.RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name bones with their children; models lacking them are left as
		// they are.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SmallWebEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Fixed half scale, so a preview scale of 1 stores 0.5 and a preview scale of 2 stores
		// 1.0.
		float scale = 0.5f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Missing data falls back to 1, which leaves the parent's width and height unchanged.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(net.minecraft.world.entity.Entity raw, float partial) {
		if (!(raw instanceof SmallWebEntity entity))
			return "default";
		// Builds a standalone render state with the model's extra data; a non-matching entity or a
		// null texture yields the string default.
		var state = createRenderState(entity, null);
		getGeoModel().addAdditionalStateData(entity, null, state);
		var id = getGeoModel().getTextureResource(state);
		return id == null ? "default" : id.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		if (!(raw instanceof SmallWebEntity entity))
			return new double[3];
		var state = createRenderState(entity, null);
		getGeoModel().addAdditionalStateData(entity, null, state);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
		double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		// A stored 0.5 with scaleWidth, scaleHeight and entity scale all 1 halves the model bounds
		// on every axis; a non-matching entity gets three zeros instead.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * scaleWidth * entity.getScale(), scale * scaleHeight * entity.getScale(), scale * scaleWidth * entity.getScale());
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = geckoGlowMask;
		try {
			// The finally block restores the earlier mask even when draw throws.
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// Glow first, then the animated mesh if it accepts, then cube geometry; the parent runs
		// only for a null type or the missing placeholder model.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			// A false result from the mesh submit falls through to the cube path.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
