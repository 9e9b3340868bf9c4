/*
 * Renders the butterfly bewitcher through GeckoLib and answers outside queries for its texture
 * name and scaled default bounds. addRenderData stores a visual scale on the render state, and
 * scaleModelForRender later reads it. submitRenderTasks tries, in order, a glow-mask pass while
 * geckoGlowPass holds a mask, the animated world mesh, cube geometry, and finally the GeckoLib
 * default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ButterflyBewitcherEntity;
import net.lanvirel.entity.model.ButterflyBewitcherModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ButterflyBewitcherRenderer extends GeoEntityRenderer<ButterflyBewitcherEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key for the visual scale; readers fall back to 1 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_butterfly_bewitcher_visual_scale", Float.class);
	/**
	 * Non-null only while geckoGlowPass runs its draw callback, which is when submitRenderTasks
	 * takes the glow-mask path.
	 */
	private Identifier geckoGlowMask;

	public ButterflyBewitcherRenderer(EntityRendererProvider.Context context) {
		super(context, new ButterflyBewitcherModel());
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities get the cutout type; invisible ones keep GeckoLib's choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides these bones and their children; a model lacking either name is unaffected.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(ButterflyBewitcherEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		float scale = 1.0F;
		// Base factor 1 times the preview scale, so a preview scale of 0.5 draws the model at half
		// size.
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof ButterflyBewitcherEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ButterflyBewitcherEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			// Bounds come back as width, height, width, each scaled by the visual scale, the
			// renderer's axis scale and the entity scale; visual scale 1, scaleHeight 1 and entity
			// scale 2 double the height.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Restoring the previous mask in finally lets passes nest and clears the mask even if the
		// draw throws.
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
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// Visible entities with a type try the animated world mesh keyed by the type's registry
		// id, continuing on when it returns false.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// The GeckoLib default is reached only when the render type is null or the model is the
		// missing-model placeholder.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

}
