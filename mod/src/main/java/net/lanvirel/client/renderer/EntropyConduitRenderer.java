/*
 * Draws the entropy conduit with a GeckoLib model at a fixed visual size of 10, multiplied by the
 * entity's preview scale, and with an extra EntropyConduitLayer. addRenderData stores the
 * multiplier in the render state, and scaleModelForRender and geckoRendererDefaultBounds read it
 * back. submitRenderTasks checks the geckoGlowMask field, which geckoGlowPass sets only for the
 * length of its callback, and then falls through to the mesh, cube and parent submitters in turn.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.EntropyConduitEntity;
import net.lanvirel.entity.layer.EntropyConduitLayer;
import net.lanvirel.entity.model.EntropyConduitModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntropyConduitRenderer extends GeoEntityRenderer<EntropyConduitEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Per-renderer key for the size multiplier; readers default it to 1.0 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_entropy_conduit_visual_scale", Float.class);
	private Identifier geckoGlowMask;

	public EntropyConduitRenderer(EntityRendererProvider.Context context) {
		super(context, new EntropyConduitModel());
		this.shadowRadius = 0.5f;
		// Adds the layer to this renderer through withRenderLayer, so the layer draws alongside
		// the base model.
		this.withRenderLayer(new EntropyConduitLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState livingEntityRenderState, Identifier texturePath) {
		// Cutout rendering while visible; the invisible case is left to the parent.
		if (!livingEntityRenderState.isInvisible)
			return RenderTypes.entityCutout(texturePath);
		return super.getRenderType(livingEntityRenderState, texturePath);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Skips drawing the helper bones named hitbox and tag_name, along with their children,
		// when present, before the shared bone poses are applied.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(EntropyConduitEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// A fixed factor of 10 rather than a computed one. With a preview scale of 0.5 the stored
		// value would be 5.
		float scale = 10f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Scales width and height together, so proportions are kept. A stored 10 turns incoming
		// scales of 1 into 10.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0;
	}

	@Override
	public String geckoRendererTexture(Entity owner, float partialTick) {
		if (owner instanceof EntropyConduitEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity owner) {
		if (owner instanceof EntropyConduitEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// Extents combine the stored multiplier, scaleWidth or scaleHeight, and the entity
			// scale. X and Z share the width product: a multiplier of 10 with the other factors at
			// 1 gives a tenfold box.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		// Zero extents when the owner is not an entropy conduit.
		return new double[] { 0d, 0d, 0d };
	}

	public void geckoGlowPass(Identifier mask, Runnable drawBase) {
		// Saves the prior mask and restores it in finally, so a failing or nested drawBase cannot
		// leave a mask set.
		Identifier previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = mask;
			drawBase.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass,
			OrderedSubmitNodeCollector tasks, RenderType type) {
		// Glow drawing takes priority only when a mask is active, a render type exists and the
		// model is not missingno.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// Returning early when the mesh path reports success keeps the cube path from drawing
			// the model a second time.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// Reached when no glow mask applies and the mesh path did not handle the draw; the parent
		// only sees a null type or a missingno model.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

}
