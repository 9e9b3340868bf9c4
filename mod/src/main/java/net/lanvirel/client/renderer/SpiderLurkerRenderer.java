/*
 * Draws the spider lurker through GeckoLib at 3 times its preview scale, and answers texture and
 * default-bounds queries from other code. addRenderData stores the scale under VISUAL_SCALE, and
 * both scaleModelForRender and geckoRendererDefaultBounds read it back. captureDefaultRenderState
 * swaps in the entity's sampled visual yaw. submitRenderTasks tries a glow-mask draw, an animated
 * world mesh, cube geometry and the GeckoLib default, in that order.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.entity.model.SpiderLurkerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** GeckoLib spider lurker renderer, drawn at 3x scale. */
public class SpiderLurkerRenderer extends GeoEntityRenderer<SpiderLurkerEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key that carries the scale from addRenderData to its readers, which fall back
	 * to 1.0 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_lurker_visual_scale",
		Float.class);

	/**
	 * Non-null only while geckoGlowPass runs its draw, and it switches submitRenderTasks into glow
	 * mode.
	 */
	private Identifier geckoGlowMask;

	public SpiderLurkerRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderLurkerModel());
		this.shadowRadius = 0.0F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities get a cutout type; invisible ones keep the base renderer's choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name bones with their children, and a missing bone is ignored;
		// BonePoseSupport then poses the snapshots.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderLurkerEntity animatable, Void relatedObject,
			LivingEntityRenderState renderState, float partialTick) {
		// With a preview scale of 0.5 this stores 1.5.
		int level = 3;
		renderState.addGeckolibData(VISUAL_SCALE,
			(float) level * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale,
			float heightScale) {
		// A stored scale of 3 turns width 1.0 into 3.0; with nothing stored the factor is 1.0.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		// Builds a throwaway state with no related object and lets the model fill it before the
		// texture lookup; other entity types and a null texture give default.
		if (entity instanceof SpiderLurkerEntity lurker) {
			GeoRenderState state = createRenderState(lurker, null);
			this.getGeoModel().addAdditionalStateData(lurker, null, state);
			Identifier texture = this.getGeoModel().getTextureResource(state);
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(SpiderLurkerEntity lurker, float partialTick, float vanillaYaw) {
		return lurker.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderLurkerEntity entity, Void relatedObject,
			LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, relatedObject, state, partialTick);
		// Super runs first so the GeckoLib yaw exists, with bodyRot as the fallback; the sampled
		// yaw then overwrites both so they agree.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks,
			RenderType type) {
		// Inside geckoGlowPass the pass is submitted only as a glow mask.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// A true result from the world mesh, keyed by the entity type's registry id, means the
		// draw is done.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier gecko = this.getGeoModel().getTextureResource((GeoRenderState) pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, gecko, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// When there is no render type or the model is the missing model, the GeckoLib default
		// path runs instead.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
		} else {
			super.submitRenderTasks(pass, tasks, type);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof SpiderLurkerEntity lurker) {
			GeoRenderState state = createRenderState(lurker, null);
			this.getGeoModel().addAdditionalStateData(lurker, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// The state's visual scale, 1.0 if none was stored, times the renderer and entity
			// scale sizes x and z by width and y by height; 3 × 1 × 1 gives 3.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).doubleValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				scale * scaleWidth * lurker.getScale(), scale * scaleHeight * lurker.getScale(),
				scale * scaleWidth * lurker.getScale());
		}
		// Other entity types get three zeros.
		return new double[3];
	}

	// Runs the draw with the given glow mask, restoring the previous mask afterwards.
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = geckoGlowMask;
		// The finally block restores the mask even if draw throws, so nested passes unwind to the
		// outer mask.
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}
}
