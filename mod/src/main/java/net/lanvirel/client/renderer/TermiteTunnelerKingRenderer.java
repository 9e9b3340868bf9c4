/*
 * Draws the termite tunneler king through GeckoLib with a cutout layer, a model enlarged by a
 * visual factor, and helper bones hidden. addRenderData stores the factor under VISUAL_SCALE and
 * scaleModelForRender multiplies the width and height scales by it. Texture and bounds queries
 * build a throwaway render state to answer outside a draw. While geckoGlowPass holds a mask in
 * geckoGlowMask, submitRenderTasks routes every submission to the glow path; otherwise it tries an
 * animated mesh, then cube geometry, then the parent.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TermiteTunnelerKingEntity;
import net.lanvirel.entity.model.TermiteTunnelerKingModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class TermiteTunnelerKingRenderer extends GeoEntityRenderer<TermiteTunnelerKingEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Passes the king's size multiplier from addRenderData to the scaling and bounds code; readers
	 * default to 1.0.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_termite_tunneler_king_visual_scale", Float.class);
	/**
	 * Set only for the length of a geckoGlowPass call.
	 */
	private Identifier geckoGlowMask;

	public TermiteTunnelerKingRenderer(EntityRendererProvider.Context context) {
		super(context, new TermiteTunnelerKingModel());
		// Twice the alate's shadow radius of 0.7.
		this.shadowRadius = 1.4F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible kings use a cutout layer, so texels are either drawn or discarded with no
		// blending.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	/**
	 * Hides the hitbox and tag_name bones with their children, turns the head bone, then lets
	 * BonePoseSupport run last.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TermiteTunnelerKingEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// The base factor 9 times the preview scale; a preview scale of 1 stores 9.0 and 0.5
		// stores 4.5.
		float scale = 9.0F;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A missing ticket gives 1.0 and leaves the scales as passed; 9.0 multiplies a width scale
		// of 1 to 9.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		// Anything that is not a king, or a null texture, reports default.
		if (raw instanceof TermiteTunnelerKingEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof TermiteTunnelerKingEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
			// x and z share the width factor and y uses the height factor; with visual scale 9,
			// scaleWidth 1 and entity scale 1 each is 9.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	// Temporarily swaps in a glow mask texture for the duration of the draw call
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// The saved mask is restored in finally, so an exception in draw cannot leave the glow
		// mask set.
		Identifier before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// A set mask with a non-null type and a real model always takes the glow route and skips
		// the rest.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		var entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			// Only a true result ends the call here; false continues to the cube path.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// This catches every remaining non-null type on a real model, leaving the parent only null
		// types and missingno models.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
