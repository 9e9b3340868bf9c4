/*
 * Draws the matriarch larvae through GeckoLib with an extra SpiderMatriarchLarvaeLayer, scaled per
 * frame by MatriarchLarvaeVisualScaleProcedure's result times the preview scale. addRenderData
 * stores that scale under VISUAL_SCALE, and both scaleModelForRender and
 * geckoRendererDefaultBounds read it back. submitRenderTasks tries a glow mask, an animated world
 * mesh, cube geometry and the GeckoLib default, in that order. geckoRendererTexture answers
 * texture queries from a freshly built render state.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderMatriarchLarvaeEntity;
import net.lanvirel.entity.layer.SpiderMatriarchLarvaeLayer;
import net.lanvirel.entity.model.SpiderMatriarchLarvaeModel;
import net.lanvirel.procedures.MatriarchLarvaeVisualScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderMatriarchLarvaeRenderer extends GeoEntityRenderer<SpiderMatriarchLarvaeEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Key on the render state for the per-frame scale; readers use 1.0 when it is missing.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_matriarch_larvae_visual_scale", Float.class);
	/**
	 * Set only for the duration of geckoGlowPass, and it makes submitRenderTasks draw the glow
	 * mask.
	 */
	private Identifier geckoGlowMask;

	public SpiderMatriarchLarvaeRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderMatriarchLarvaeModel());
		// A zero radius means no ground shadow.
		this.shadowRadius = 0.0F;
		withRenderLayer(new SpiderMatriarchLarvaeLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// A cutout type is used unless the entity is invisible.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Both helper bones and their children are skipped when present, then BonePoseSupport
		// adjusts the snapshots.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderMatriarchLarvaeEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// entity and animatable refer to the same object.
		SpiderMatriarchLarvaeEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// The procedure's double is narrowed to float, so a result of 2.0 with a preview scale of
		// 0.5 stores 1.0.
		float level = (float) MatriarchLarvaeVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, level * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Multiplies both incoming scales by the stored value, so 2.0 doubles width and height.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// A maximum death rotation of zero.
		return 0f;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		// A throwaway state with no related object is filled by the model and then used for the
		// texture lookup; a null texture or another entity type yields default.
		if (entity instanceof SpiderMatriarchLarvaeEntity brood) {
			GeoRenderState state = createRenderState(brood, null);
			this.getGeoModel().addAdditionalStateData(brood, null, state);
			Identifier texture = this.getGeoModel().getTextureResource(state);
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof SpiderMatriarchLarvaeEntity brood) {
			GeoRenderState state = createRenderState(brood, null);
			this.getGeoModel().addAdditionalStateData(brood, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// The visual scale defaults to 1.0, then combines with scaleWidth or scaleHeight and
			// the entity's own scale, so 2 × 1 × 0.5 gives 1 on every axis.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).doubleValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * brood.getScale(),
					scale * this.scaleHeight * brood.getScale(),
					scale * this.scaleWidth * brood.getScale());
		}
		// Non-larvae entities get a zero-filled array of length 3.
		return new double[3];
	}

	// Runs the draw with the given glow mask, restoring the previous mask afterwards.
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = geckoGlowMask;
		// The mask is put back in finally even when draw throws.
		try { geckoGlowMask = texture; draw.run(); } finally { geckoGlowMask = before; }
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// Inside a glow pass only the glow mask is submitted.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// The world mesh is tried only for visible entities with a known type; a true return ends
		// the pass.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier gecko = this.getGeoModel().getTextureResource((GeoRenderState) pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, gecko, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) return;
		}
		// Cube geometry needs a render type and a real model; otherwise the GeckoLib default runs.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
		} else {
			super.submitRenderTasks(pass, tasks, type);
		}
	}
}
