/*
 * Draws the spider ambusher through GeckoLib at four times model scale (times the entity's preview
 * scale), and renders it translucent while it is visible. It uses the same scaling, glow-mask and
 * submission order as the solifuge skulker renderer, but has no wall tilt and no head-bone
 * rotation. During render-state capture it only replaces body yaw with the entity's sampled yaw.
 * Texture and default-bounds lookups build a throwaway render state from the entity.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderAmbusherEntity;
import net.lanvirel.entity.layer.SpiderAmbusherLayer;
import net.lanvirel.entity.model.SpiderAmbusherModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderAmbusherRenderer extends GeoEntityRenderer<SpiderAmbusherEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource,GeckoRendererBoundsSource {
	/**
	 * Carries the size multiplier from addRenderData to scaleModelForRender; an absent value reads
	 * as 1.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create(
			"lanvirel_spider_ambusher_visual_scale", Float.class);
	/**
	 * Set only while a geckoGlowPass runnable runs; submitRenderTasks checks it first.
	 */
	private Identifier geckoGlowMask;

	public SpiderAmbusherRenderer(EntityRendererProvider.Context context) {
		super(context,new SpiderAmbusherModel());
		this.shadowRadius = 1.0F;
		this.withRenderLayer(new SpiderAmbusherLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Translucent blends partly transparent texels, where a cutout type would drop them;
		// invisible entities keep GeckoLib's default.
		if (!renderState.isInvisible)
			return RenderTypes.entityTranslucent(texture);
		return super.getRenderType(renderState, texture);
	}

	/**
	 * Hides the hitbox and tag_name bones with their children before BonePoseSupport runs; no head
	 * rotation is applied to any bone.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots boneSnapshots) {
		boneSnapshots.ifPresent("hitbox",
				bone -> bone.skipRender(true).skipChildrenRender(true));
		boneSnapshots.ifPresent("tag_name",
				bone -> bone.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), boneSnapshots);
	}

	@Override
	public void addRenderData(SpiderAmbusherEntity animatable, Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		float renderScale = 4.0F;
		// Example: a preview scale of 1 stores 4.0, and 0.5 stores 2.0.
		renderState.addGeckolibData(VISUAL_SCALE, renderScale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale,
			float heightScale) {
		// Width and height get the same multiplier, so the model keeps its proportions.
		float renderScale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * renderScale, heightScale * renderScale);
	}

	/**
	 * The maximum death rotation is zero, so no rotation is applied while dying.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	// Renders the given pass with a glow mask, restoring the previous mask afterwards.
	public void geckoGlowPass(Identifier mask, Runnable pass) {
		// Restoring in finally lets passes nest and clears the mask even if the pass throws.
		Identifier previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			pass.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType renderType) {
		// Paths are tried in order: glow mask, animated world mesh keyed by the entity type's
		// registry name, cube geometry, then GeckoLib's default, which only a null render type or
		// the placeholder model reaches.
		if (this.geckoGlowMask != null && renderType != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, renderType, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && renderType != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (renderType != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, renderType);
			return;
		}
		super.submitRenderTasks(pass, tasks, renderType);
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		if (entity instanceof SpiderAmbusherEntity animated) {
			// A fresh state is built because no pass supplies one here; a null texture, like any
			// other entity type, yields "default".
			GeoRenderState state = this.createRenderState(animated, null);
			this.getGeoModel().addAdditionalStateData(animated, null, state);
			Identifier texture = this.getGeoModel().getTextureResource(state);
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(SpiderAmbusherEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderAmbusherEntity entity, Void relatedObject,
			LivingEntityRenderState renderState, float partialTick) {
		super.captureDefaultRenderState(entity, relatedObject, renderState, partialTick);
		// The captured GeckoLib yaw, or bodyRot when it is absent, goes to the entity, and the
		// result replaces both values so they agree.
		float vanillaYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
		float yawDegrees = this.ultimateVisualYaw(entity, partialTick, vanillaYaw);
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yawDegrees);
		renderState.bodyRot = yawDegrees;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof SpiderAmbusherEntity animated) {
			GeoRenderState state = this.createRenderState(animated, null);
			this.getGeoModel().addAdditionalStateData(animated, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// The width scale covers both X and Z; entities of any other type get zero-size
			// bounds.
			double renderScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), renderScale * this.scaleWidth * animated.getScale(),
					renderScale * this.scaleHeight * animated.getScale(), renderScale * this.scaleWidth * animated.getScale());
		}
		return new double[]{0.0, 0.0, 0.0};
	}
}
