/*
 * Draws the termite tunneler queen through GeckoLib with a cutout layer, a model enlarged by a
 * visual factor, helper bones hidden, and frustum culling turned off. addRenderData stores the
 * factor under VISUAL_SCALE, and scaleModelForRender and the bounds query read it back with 1.0 as
 * the default. Texture and bounds queries work outside a draw by building a throwaway render
 * state. geckoGlowPass sets geckoGlowMask around its draw, and while it is set submitRenderTasks
 * sends submissions to the glow path before the mesh, cube and parent routes.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TermiteTunnelerQueenEntity;
import net.lanvirel.entity.model.TermiteTunnelerQueenModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class TermiteTunnelerQueenRenderer extends GeoEntityRenderer<TermiteTunnelerQueenEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Size multiplier handed from addRenderData to scaling and bounds code through the render
	 * state.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_termite_tunneler_queen_visual_scale", Float.class);
	/**
	 * Non-null only while a geckoGlowPass draw runs.
	 */
	private Identifier geckoGlowMask;

	public TermiteTunnelerQueenRenderer(EntityRendererProvider.Context context) {
		super(context, new TermiteTunnelerQueenModel());
		this.shadowRadius = 1.4F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// A visible queen draws with a cutout layer; an invisible one uses whatever the parent
		// picks.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	/**
	 * Hides the hitbox and tag_name bones and everything under them, turns the head bone, and
	 * applies BonePoseSupport last.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TermiteTunnelerQueenEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// The base factor 6.5 times the preview scale, so a preview scale of 2 stores 13.0.
		float scale = 6.5F;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Without a stored ticket the factor is 1.0; 6.5 turns width and height scales of 1 into
		// 6.5.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	/**
	 * Returning false makes the vanilla renderer skip its frustum test, so the queen is not
	 * dropped for lying outside the view.
	 */
	@Override
	protected boolean affectedByCulling(TermiteTunnelerQueenEntity entity) {
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		// Non-queen entities and a null texture both yield default.
		if (raw instanceof TermiteTunnelerQueenEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof TermiteTunnelerQueenEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
			// Horizontal axes use the width factor and the vertical axis the height factor; visual
			// scale 6.5, scaleWidth 1 and entity scale 2 gives 13 on each horizontal axis.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		// A zero-filled three-element array for any other entity type.
		return new double[3];
	}

	// Temporarily swaps in a glow mask texture for the duration of the draw call
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Restoring the saved mask in finally keeps nested passes correct and survives a throwing
		// draw.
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
		// The glow route wins whenever a mask is set, the type is non-null and the model is not
		// missingno.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		var entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			// A false return continues to the cube path rather than ending the call.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// Reaching the parent is possible only with a null type or a missingno model.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
