/*
 * Renders the wasp nemesis entity with GeckoLib, scaling its model by a per-entity visual scale.
 * addRenderData stores that scale in the render state under VISUAL_SCALE, and scaleModelForRender
 * reads it back. Texture and bounds queries outside a render pass each build a fresh render state
 * from the entity. submitRenderTasks tries, in order, a glow-mask pass, AnimatedWorldMesh,
 * CubeGeometrySupport and then the GeckoLib default. geckoGlowPass sets the mask only while its
 * runnable runs.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.WaspNemesisEntity;
import net.lanvirel.entity.model.WaspNemesisModel;
import net.lanvirel.procedures.WaspNemesisEntityVisualScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class WaspNemesisRenderer extends GeoEntityRenderer<WaspNemesisEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Key for the combined visual and preview scale; readers fall back to 1.0 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_wasp_nemesis_visual_scale", Float.class);
	/**
	 * Mask for the glow pass now running inside geckoGlowPass; null outside any such call, so
	 * normal passes skip the glow branch.
	 */
	private Identifier geckoGlowMask;

	public WaspNemesisRenderer(EntityRendererProvider.Context context) {
		super(context, new WaspNemesisModel());
		this.shadowRadius = 2.3f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible wasps draw translucent; invisible ones use the parent's render type.
		if (!renderState.isInvisible)
			return RenderTypes.entityTranslucent(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name bones and their children; bone posing runs after this.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(WaspNemesisEntity entity, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		float scale = (float) WaspNemesisEntityVisualScaleProcedure.execute(entity);
		// The same scale is used for height and width, so a value of 2 doubles both; the preview
		// scale multiplies it.
		renderState.addGeckolibData(VISUAL_SCALE, scale * entity.geckoPreviewScale());
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// A dying wasp is not tilted onto its side.
		return 0f;
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A state without the key keeps its normal size; with a scale of 2 and widthScale 1, the
		// parent gets 2.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partialTick) {
		if (raw instanceof WaspNemesisEntity entity) {
			// Builds a throwaway state with a null related object, so texture selection can run
			// outside a render pass.
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier texture = this.getGeoModel().getTextureResource(state);
			// A null texture gives "default", as non-wasp entities do.
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (!(raw instanceof WaspNemesisEntity entity))
			return new double[3];
		GeoRenderState state = this.createRenderState(entity, null);
		this.getGeoModel().addAdditionalStateData(entity, null, state);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
		// 1.0 is used unless the model's state data supplied a visual scale.
		double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).doubleValue();
		// Width scaling goes to the first and third axes and height to the second. With scale 2,
		// scaleWidth 1 and entity scale 1.5, the width factor is 3.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
				scale * this.scaleWidth * entity.getScale());
	}

	public void geckoGlowPass(Identifier mask, Runnable pass) {
		// Restoring the previous mask in finally keeps nested passes correct and clears the mask
		// even if the pass throws.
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
		// While a mask is active and the model loaded, only the glow layer is submitted.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// Stops here when AnimatedWorldMesh accepts the pass, keyed by the entity type's
			// registry id.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// A null type or a missingno model falls through to the GeckoLib default.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
