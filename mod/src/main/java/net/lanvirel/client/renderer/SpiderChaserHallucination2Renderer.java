/*
 * Draws the second spider chaser hallucination as a GeckoLib model whose size comes from
 * ChaserScale2Procedure times the entity's preview scale, captured in addRenderData and applied in
 * scaleModelForRender and the default bounds. Helper bones are hidden, and the death rotation is
 * held at zero. While geckoGlowPass runs a draw, submission goes through the glow-mask path with
 * that texture; otherwise it tries the animated world mesh, then cube geometry, then GeckoLib's
 * default path. Texture and bounds queries build a throwaway render state filled by the model.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderChaserHallucination2Entity;
import net.lanvirel.entity.model.SpiderChaserHallucination2Model;
import net.lanvirel.procedures.ChaserScale2Procedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderChaserHallucination2Renderer
		extends
			GeoEntityRenderer<SpiderChaserHallucination2Entity, LivingEntityRenderState>
		implements
			GeckoRendererTextureSource,
			GeckoRendererBoundsSource {
	/**
	 * Passes the procedure-derived size from addRenderData to scaleModelForRender and the bounds
	 * query.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket
			.create("lanvirel_spider_chaser_hallucination_2_visual_scale", Float.class);
	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities get a cutout type for the texture; invisible ones fall back to
		// GeckoLib's choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public SpiderChaserHallucination2Renderer(EntityRendererProvider.Context context) {
		super(context, new SpiderChaserHallucination2Model());
		this.shadowRadius = 0.5f;
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the helper bones with their children before BonePoseSupport poses the rest from
		// the render state.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderChaserHallucination2Entity animatable, Void relatedObject,
			LivingEntityRenderState renderState, float partialTick) {
		SpiderChaserHallucination2Entity entity = animatable;
		animatable.level();
		animatable.getX();
		animatable.getY();
		animatable.getZ();
		// The procedure's result is narrowed to float and multiplied by the preview scale; a
		// result of 2.0 with preview 0.5 stores 1.0.
		float scale = (float) ChaserScale2Procedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Defaults to 1.0 when no scale was captured, scaling width and height equally.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		// Non-matching entities get "default"; others get the model's texture for a freshly filled
		// render state, or "default" if it gives none.
		if (!(raw instanceof SpiderChaserHallucination2Entity entity))
			return "default";
		GeoRenderState state = createRenderState(entity, null);
		getGeoModel().addAdditionalStateData(entity, null, state);
		Identifier id = getGeoModel().getTextureResource(state);
		return id == null ? "default" : id.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Three zeros for other types; otherwise the model bounds are scaled by visual scale,
		// renderer scale and entity scale, with width used for both X and Z.
		if (!(raw instanceof SpiderChaserHallucination2Entity entity))
			return new double[3];
		GeoRenderState state = createRenderState(entity, null);
		getGeoModel().addAdditionalStateData(entity, null, state);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
		double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				scale * scaleWidth * entity.getScale(), scale * scaleHeight * entity.getScale(),
				scale * scaleWidth * entity.getScale());
	}

	/**
	 * Non-null only while geckoGlowPass is running its draw, and read by submitRenderTasks to
	 * divert submission.
	 */
	private Identifier geckoGlowMask;

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = this.geckoGlowMask;
		// The finally block restores the previous mask even if the draw throws, and restoring the
		// saved value rather than null keeps nested glow passes intact.
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass,
			OrderedSubmitNodeCollector tasks, RenderType type) {
		// A glow pass overrides all other paths, provided there is a render type and the model is
		// not missing.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass
				.renderState().entityType;
		// Visible entities with a known type try the animated world mesh, keyed by the registry
		// id; if it declines, non-missing models use cube geometry and only the rest reach the
		// default path.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE
							.getKey(entityType).toString()))
				return;
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

}
