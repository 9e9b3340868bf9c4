/*
 * Renders a GeckoLib-animated spawner entity at a stored visual scale and draws it with a cutout
 * render type. The scale passes from addRenderData through the render state to scaleModelForRender
 * and the bounds query. Bone adjustment hides helper bones and applies pose data, with no head
 * rotation. Submission tries a glow mask, an animated world mesh, cube geometry, and then
 * GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.DwellerSleepSpawnerEntity;
import net.lanvirel.entity.layer.DwellerSleepSpawnerLayer;
import net.lanvirel.entity.model.DwellerSleepSpawnerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class DwellerSleepSpawnerRenderer extends GeoEntityRenderer<DwellerSleepSpawnerEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key for the size factor. Readers use 1 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_dweller_sleep_spawner_visual_scale", Float.class);
	/**
	 * Holds a glow texture only while geckoGlowPass runs its callback.
	 */
	private Identifier geckoGlowMask;

	public DwellerSleepSpawnerRenderer(EntityRendererProvider.Context context) {
		super(context, new DwellerSleepSpawnerModel());
		this.shadowRadius = 2f;
		this.withRenderLayer(new DwellerSleepSpawnerLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Cutout rather than translucent: texture pixels are either drawn or discarded, with no
		// blending.
		return !renderState.isInvisible ? RenderTypes.entityCutout(texture) : super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hidden with all children when present. A model without this bone is unaffected.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));

		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		// Pose data is the only rotation applied here; there is no head rotation step.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	/**
	 * Example: a preview scale of 1 stores 1.7, and a preview scale of 2 stores 3.4.
	 */
	@Override
	public void addRenderData(DwellerSleepSpawnerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {

		// Whole-model visual scale, applied in scaleModelForRender.
		float scale = 1.7f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {

		// A state without the key draws at GeckoLib's own scale.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	/**
	 * Fills a fresh render state through the model before resolving the texture. A mismatch or a
	 * null texture yields "default".
	 */
	@Override
	public String geckoRendererTexture(Entity raw, float partial) {

		if (!(raw instanceof DwellerSleepSpawnerEntity entity)) {
			return "default";
		}
		GeoRenderState state = this.createRenderState(entity, null);
		this.getGeoModel().addAdditionalStateData(entity, null, state);
		Identifier id = this.getGeoModel().getTextureResource(state);
		return id == null ? "default" : id.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {

		// Any other entity type gets three zeros.
		if (!(raw instanceof DwellerSleepSpawnerEntity entity)) {
			return new double[3];
		}
		GeoRenderState state = this.createRenderState(entity, null);
		this.getGeoModel().addAdditionalStateData(entity, null, state);
		var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
		double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f).floatValue();
		// The X and Z extents use scaleWidth and the Y extent uses scaleHeight. For example, 1.7 ×
		// 1 × 2 gives 3.4.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
	}

	/**
	 * finally restores the outer mask even if the callback throws, and keeps nested passes
	 * correct.
	 */
	public void geckoGlowPass(Identifier texture, Runnable draw) {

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

		// A glow pass with a real model submits only the glow mask.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// The animated mesh is attempted only for visible entities that have both an entity type
		// and a render type. A true result ends the method.
		if (entityType == null || type == null || pass.renderState().isInvisible || !AnimatedWorldMesh.submit(pass, tasks, type, this.getGeoModel().getTextureResource(pass.renderState()), BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
			if (type != null && !pass.model().isMissingno()) {
				CubeGeometrySupport.submit(pass, tasks, type);
				return;
			}
			// Reached only with a null render type or a missingno model.
			super.submitRenderTasks(pass, tasks, type);
		}
	}
}
