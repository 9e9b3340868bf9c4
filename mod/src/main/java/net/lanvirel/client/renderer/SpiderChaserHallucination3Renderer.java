/*
 * Draws the third spider chaser hallucination as a GeckoLib model at 1.5 times its preview scale,
 * with no shadow and an extra render layer. The scale is stored in the render state in
 * addRenderData and read back in scaleModelForRender and the default bounds, helper bones are
 * hidden, and the death rotation is zero. Submission uses the glow-mask path while geckoGlowPass
 * runs a draw, otherwise the animated world mesh, cube geometry, then GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderChaserHallucination3Entity;
import net.lanvirel.entity.layer.SpiderChaserHallucination3Layer;
import net.lanvirel.entity.model.SpiderChaserHallucination3Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderChaserHallucination3Renderer
		extends
			GeoEntityRenderer<SpiderChaserHallucination3Entity, LivingEntityRenderState>
		implements
			GeckoRendererTextureSource,
			GeckoRendererBoundsSource {
	/**
	 * Carries the 1.5-based size factor from addRenderData to model scaling and the bounds query.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket
			.create("lanvirel_spider_chaser_hallucination_3_visual_scale", Float.class);
	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Cutout for visible entities; invisible ones defer to GeckoLib's render type.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public SpiderChaserHallucination3Renderer(EntityRendererProvider.Context context) {
		super(context, new SpiderChaserHallucination3Model());
		this.shadowRadius = 0.0f;
		this.withRenderLayer(new SpiderChaserHallucination3Layer(this));
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the helper bones and children, then applies the shared bone pose support.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderChaserHallucination3Entity animatable, Void relatedObject,
			LivingEntityRenderState renderState, float partialTick) {
		// A preview scale of 1.0 stores 1.5, and 0.5 stores 0.75.
		float scale = (float) 1.5;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Uses 1.0 when the state holds no scale, applying the factor to width and height alike.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		// Other types get "default"; matching ones run the model's extra state data on a fresh
		// render state before asking for the texture, with "default" if none comes back.
		if (!(raw instanceof SpiderChaserHallucination3Entity entity))
			return "default";
		GeoRenderState state = createRenderState(entity, null);
		getGeoModel().addAdditionalStateData(entity, null, state);
		Identifier id = getGeoModel().getTextureResource(state);
		return id == null ? "default" : id.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Returns three zeros for other types; otherwise the model bounds are multiplied by
		// visual, renderer and entity scale, with the width factor on X and Z.
		if (!(raw instanceof SpiderChaserHallucination3Entity entity))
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
	 * Set only for the duration of geckoGlowPass's draw; submitRenderTasks checks it first.
	 */
	private Identifier geckoGlowMask;

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = this.geckoGlowMask;
		// Restores the saved mask in finally, so a throwing or nested draw leaves the earlier mask
		// in place.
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
		// An active glow mask takes over submission whenever a type exists and the model is not
		// missing.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass
				.renderState().entityType;
		// Visible entities with a known type try the animated world mesh by registry id; if it
		// declines, non-missing models use cube geometry and only the rest fall through to
		// GeckoLib.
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
