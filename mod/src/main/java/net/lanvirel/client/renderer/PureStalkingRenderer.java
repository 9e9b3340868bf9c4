/*
 * Draws the pure stalking entity with GeckoLib at 1.5 times its preview scale, plus a
 * PureStalkingLayer added at construction. addRenderData puts the factor on the render state, and
 * scaleModelForRender multiplies both axes by it. Texture and bounds queries construct a render
 * state on demand. geckoGlowPass sets a mask that submitRenderTasks checks before trying its mesh,
 * cube and default paths.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.PureStalkingEntity;
import net.lanvirel.entity.layer.PureStalkingLayer;
import net.lanvirel.entity.model.PureStalkingModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class PureStalkingRenderer extends GeoEntityRenderer<PureStalkingEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Per-state size factor; readers use 1.0 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_pure_stalking_visual_scale", Float.class);
	/**
	 * Null except while a geckoGlowPass callback runs.
	 */
	private Identifier geckoGlowMask;

	public PureStalkingRenderer(EntityRendererProvider.Context context) {
		super(context, new PureStalkingModel());
		this.shadowRadius = 0.5f;
		// Added once in the constructor, so a single layer instance serves every entity this
		// renderer draws.
		withRenderLayer(new PureStalkingLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Cutout when visible; the base renderer's type when invisible.
		return !renderState.isInvisible ? RenderTypes.entityCutout(texture) : super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// No head rotation is applied here. After the hitbox and tag_name bones are hidden,
		// BonePoseSupport is the only pose change.
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(PureStalkingEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Example: a preview scale of 1.0 stores 1.5, and a preview scale of 2.0 stores 3.0.
		float scale = 1.5f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Falls back to 1.0 when the ticket is missing, leaving the size unchanged.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof PureStalkingEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof PureStalkingEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Restoring the previous mask in finally means that nesting and exceptions in draw both
		// leave the field as it was.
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
		// An active mask with a real model sends everything to glow submission.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> inspectedType = pass.renderState().entityType;
		// The animated mesh is tried only for visible states with an entity type, under the type's
		// registry name; a false return falls through.
		if (inspectedType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(inspectedType).toString())) {
				return;
			}
		}
		// Covers invisible entities and mesh misses when the model exists.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Only a null type or a missingno model reaches GeckoLib's default path.
		super.submitRenderTasks(pass, tasks, type);
	}
}
