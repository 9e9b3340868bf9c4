/*
 * Draws the termite tunneler alate through GeckoLib with a model enlarged by a per-entity visual
 * factor, hidden helper bones, a body yaw taken from the entity's own sampling, and a translucent
 * layer when visible. addRenderData stores the factor in the render state and scaleModelForRender
 * reads it back through the VISUAL_SCALE ticket. The texture and bounds queries build a throwaway
 * render state so they can answer outside a draw. geckoGlowMask is shared between geckoGlowPass
 * and submitRenderTasks: while it is set, submissions go to the glow-mask path instead of the
 * normal chain.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TermiteTunnelerAlateEntity;
import net.lanvirel.entity.model.TermiteTunnelerAlateModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class TermiteTunnelerAlateRenderer extends GeoEntityRenderer<TermiteTunnelerAlateEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Carries the size multiplier from addRenderData to scaleModelForRender and
	 * geckoRendererDefaultBounds; both readers fall back to 1.0 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_termite_tunneler_alate_visual_scale", Float.class);
	/**
	 * Assigned only inside geckoGlowPass and put back when that call ends, so it starts and
	 * normally stays null.
	 */
	private Identifier geckoGlowMask;

	public TermiteTunnelerAlateRenderer(EntityRendererProvider.Context context) {
		super(context, new TermiteTunnelerAlateModel());
		this.shadowRadius = 0.7F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible alates use a translucent entity layer so partly transparent texels blend;
		// invisible ones keep the parent's choice.
		if (!renderState.isInvisible) {
			return RenderTypes.entityTranslucent(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	/**
	 * Bones named hitbox and tag_name are hidden with all their children, then the head bone
	 * follows the look angles, and BonePoseSupport runs last over the snapshots.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	/**
	 * The base factor 4 is multiplied by the entity's preview scale, so a preview scale of 0.5
	 * stores 2.0 and a preview scale of 1 stores 4.0.
	 */
	@Override
	public void addRenderData(TermiteTunnelerAlateEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		float scale = 4.0F;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// With no ticket stored the default 1.0 leaves the incoming scales unchanged; with 4.0
		// stored, width and height scales of 1 both become 4.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	/**
	 * Builds a fresh state for the entity and lets the model fill its extra data before the
	 * texture lookup; any other entity type or a null texture yields the string default.
	 */
	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof TermiteTunnelerAlateEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	/**
	 * Passes the vanilla yaw to the entity, whose result replaces the body yaw in
	 * captureDefaultRenderState.
	 */
	private float ultimateVisualYaw(TermiteTunnelerAlateEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(TermiteTunnelerAlateEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// Runs after super so the parent has already filled the state; a yaw already in the ticket
		// wins over bodyRot.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		// Writing the same angle to both the ticket and bodyRot keeps GeckoLib and vanilla
		// rotation in agreement.
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof TermiteTunnelerAlateEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
			// The width scale is used for both x and z and the height scale for y; with a visual
			// scale of 4, scaleWidth 1 and entity scale 2, each horizontal factor is 8.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		// Other entity types get a zero-filled three-element array.
		return new double[3];
	}

	// Temporarily swaps in a glow mask texture for the duration of the draw call
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Keeping the previous mask lets nested glow passes restore the outer one, and finally
		// restores it even if draw throws.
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
		// The glow path takes precedence over every other route whenever a mask is set, a render
		// type exists and the model is not missingno.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		var entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			// Falls through to the cube path only when AnimatedWorldMesh.submit returns false; the
			// entity type's registry key is passed as a string.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// Any non-null type with a real model stops here, so the parent's submission runs only for
		// a null type or a missingno model.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
