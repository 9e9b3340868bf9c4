/*
 * Draws the larvae entity through a GeckoLib model, scaled by a per-entity factor and with its
 * body yaw replaced by one the entity samples. addRenderData stores the scale on the render state,
 * and scaleModelForRender reads it back. geckoGlowPass sets geckoGlowMask only while its runnable
 * runs, and submitRenderTasks checks that field first, so submits made inside the runnable take
 * the glow path. The texture and bounds queries each build a fresh render state from the entity,
 * outside the render flow.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderMothSummonLarvaeEntity;
import net.lanvirel.entity.layer.SpiderMothSummonLarvaeLayer;
import net.lanvirel.entity.model.SpiderMothSummonLarvaeModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderMothSummonLarvaeRenderer extends GeoEntityRenderer<SpiderMothSummonLarvaeEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {

	/**
	 * Null except while geckoGlowPass runs; a non-null value switches submitRenderTasks to the
	 * glow path.
	 */
	private net.minecraft.resources.Identifier geckoGlowMask;

	public SpiderMothSummonLarvaeRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderMothSummonLarvaeModel());
		this.shadowRadius = 0.6f;
		withRenderLayer(new SpiderMothSummonLarvaeLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible larvae use cutout, which draws each texel fully or not at all; invisible ones
		// get GeckoLib's own render type.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Helper bones named hitbox and tag_name are never drawn, and neither are their children;
		// ifPresent does nothing when a model lacks them.
		snapshots.ifPresent("hitbox", snapshot -> {
			snapshot.skipRender(true).skipChildrenRender(true);
		});
		snapshots.ifPresent("tag_name", snapshot -> {
			snapshot.skipRender(true).skipChildrenRender(true);
		});
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	// Per-entity visual scale, applied through GeckoLib's scaleModelForRender().
	public static final com.geckolib.constant.dataticket.DataTicket<Float> VISUAL_SCALE =
			com.geckolib.constant.dataticket.DataTicket.create("lanvirel_spider_moth_summon_larvae_visual_scale",
					Float.class);

	@Override
	public void addRenderData(SpiderMothSummonLarvaeEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// With a preview scale of 1 the stored factor is 0.45; with 2 it is 0.9.
		float base = 0.45f;
		renderState.addGeckolibData(VISUAL_SCALE, base * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// States without the ticket draw at 1.0; otherwise both axes are multiplied, so 0.45 with
		// a width scale of 1 draws at 0.45.
		float v = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * v, heightScale * v);
	}

	/**
	 * A maximum of 0 degrees keeps the body from tipping over while it dies.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0F;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		if (entity instanceof SpiderMothSummonLarvaeEntity mob) {
			GeoRenderState state = createRenderState(mob, null);
			// The state data has to be added before the lookup, because the model resolves the
			// texture from this state; a null texture or another entity type yields "default".
			getGeoModel().addAdditionalStateData(mob, null, state);

			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}

		return "default";
	}

	/**
	 * Maps the vanilla body yaw to the yaw the entity should be drawn with.
	 */
	private float ultimateVisualYaw(SpiderMothSummonLarvaeEntity entity, float partialTick, float vanillaBodyYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaBodyYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderMothSummonLarvaeEntity entity, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		super.captureDefaultRenderState(entity, relatedObject, renderState, partialTick);

		// This runs after super, so the yaw GeckoLib just stored is the input, with bodyRot as the
		// fallback; the result is written to both so they agree.
		float vanillaBodyYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
		float visualYaw = ultimateVisualYaw(entity, partialTick, vanillaBodyYaw);

		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, visualYaw);
		renderState.bodyRot = visualYaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof SpiderMothSummonLarvaeEntity mob) {
			GeoRenderState state = createRenderState(mob, null);
			getGeoModel().addAdditionalStateData(mob, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			// Width scales x and z, and height scales y; with v at 0.45, a scaleWidth of 1 and an
			// entity scale of 2, x and z are scaled by 0.9.
			double v = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					v * this.scaleWidth * mob.getScale(), v * this.scaleHeight * mob.getScale(),
					v * this.scaleWidth * mob.getScale());
		}

		return new double[3];
	}

	/** Runs the given submits with the glow mask texture set, restoring the previous one afterwards. */
	public void geckoGlowPass(Identifier texture, Runnable submitBuffers) {
		// Keeping the previous mask lets a nested glow pass restore the outer one, and the finally
		// block restores it even if a submit throws.
		net.minecraft.resources.Identifier prev = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			submitBuffers.run();
		} finally {
			geckoGlowMask = prev;
		}
	}

	/** Submits the glow pass, the animated world mesh or the cube geometry, falling back to GeckoLib's own submit. */
	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
		// The glow path needs a render type and a real model, not GeckoLib's missingno
		// placeholder.
		if (geckoGlowMask != null && renderType != null && !pass.model().isMissingno()) {
			// glow pass: submit with the glow mask texture
			GlowMaskSupport.submit(pass, nodeCollector, renderType, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// AnimatedWorldMesh is tried only for visible entities with a known type, keyed by the
		// type's registry id; a false return falls through to cube geometry.
		if (entityType != null && renderType != null
				&& !pass.renderState().isInvisible) {
			Identifier texLoc = getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, nodeCollector, renderType, texLoc,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (renderType != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, nodeCollector, renderType);
			return;
		}
		// Reached only when the render type is null or the model is missingno.
		super.submitRenderTasks(pass, nodeCollector, renderType);
	}

}
