/*
 * Renders the scorpioid summon through GeckoLib with a translucent render type while visible, an
 * extra render layer, and a visual scale of 5 times the entity's preview scale carried in the
 * render state. After the default state is captured, the body yaw is replaced by a value the
 * entity samples, written both to GeckoLib's yaw ticket and to the vanilla bodyRot. Texture and
 * bounds queries build their own render state from the entity outside the render loop.
 * geckoGlowPass sets a glow mask field for one callback, and submitRenderTasks checks it before
 * trying the animated world mesh, cube geometry and finally the GeckoLib default.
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

import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.lanvirel.entity.layer.TormentorScorpioidSummonLayer;
import net.lanvirel.entity.model.TormentorScorpioidSummonModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class TormentorScorpioidSummonRenderer extends GeoEntityRenderer<TormentorScorpioidSummonEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Per-entity scale factor in the render state, set in addRenderData and read for model scaling
	 * and default bounds.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create(
			"lanvirel_tormentor_scorpioid_summon_visual_scale",
			Float.class
	);
	/**
	 * Null except during a geckoGlowPass callback; while set, submission goes through the glow
	 * mask path.
	 */
	private Identifier geckoGlowMask;

	public TormentorScorpioidSummonRenderer(EntityRendererProvider.Context casterContext
	) {
		super(casterContext, new TormentorScorpioidSummonModel());
		this.shadowRadius = 2F;
		// The layer is given this renderer so it draws alongside the main model.
		this.withRenderLayer(new TormentorScorpioidSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
		// Visible entities use a translucent type, so texture alpha blends instead of being cut
		// out; invisible ones defer to the superclass.
		if (!state.isInvisible) {
			return RenderTypes.entityTranslucent(texture);
		}

		return super.getRenderType(state, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the helper bone and its children if the model has it; absent bones are ignored.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		// Runs after the head rotation on the head bone, so these poses are layered over it.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TormentorScorpioidSummonEntity animatable, Void entity, LivingEntityRenderState renderState, float partialTick) {
		// Base scale of 5, e.g. a preview scale of 1 stores 5 and 0.2 stores 1.
		float scale = 5f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Falls back to 1 when unset; with 5 stored, a width scale of 1 becomes 5.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	/**
	 * A maximum death rotation of 0 keeps the body upright through the death animation.
	 */
	protected float getDeathMaxRotation(GeoRenderState state) {
		return 0;
	}
	@Override
	public String geckoRendererTexture(Entity entity, float partialTicks) {
		if (entity instanceof TormentorScorpioidSummonEntity animated) {
			// Builds a standalone state with no entity argument and fills the model's extra data
			// so the texture resolves without a render pass.
			GeoRenderState state = createRenderState(animated, null);
			getGeoModel().addAdditionalStateData(animated, null, state);
			Identifier texture = getGeoModel().getTextureResource(state);
			// "default" covers a missing texture and, below, any other entity type.
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (!(entity instanceof TormentorScorpioidSummonEntity animated)) {
			// Any other entity type gets a zero-sized box.
			return new double[3];
		}
		GeoRenderState state = createRenderState(animated, null);
		getGeoModel().addAdditionalStateData(animated, null, state);
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
		double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		// Each axis is visual scale times renderer scale times entity scale, with depth using the
		// width factor; visual 5, scaleWidth 1 and getScale 2 give 10 for x and z.
		return ModelBoundsSupport.scaled(
				ModelBoundsSupport.model(model),
				visualScale * scaleWidth * animated.getScale(),
				visualScale * scaleHeight * animated.getScale(),
				visualScale * scaleWidth * animated.getScale()
		);
	}

	/**
	 * Delegates to the entity with the partial tick and the captured yaw, returning the angle to
	 * draw with.
	 */
	private float ultimateVisualYaw(TormentorScorpioidSummonEntity animatable, float partialTick, float currentOriginal) {
		return animatable.ultimateSampleVisualYaw(partialTick, currentOriginal);
	}

	@Override
	public void captureDefaultRenderState(TormentorScorpioidSummonEntity animatable, Void entity, LivingEntityRenderState renderState, float partialTick) {
		// The superclass fills the state first so the yaw set below is the final value.
		super.captureDefaultRenderState(animatable, entity, renderState, partialTick);
		// Uses GeckoLib's body yaw ticket, or the vanilla bodyRot when the ticket is absent.
		float originalYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
		float visualYaw = ultimateVisualYaw(animatable, partialTick, originalYaw);
		// Both fields get the same angle so GeckoLib rotation and vanilla users of bodyRot agree.
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, visualYaw);
		renderState.bodyRot = visualYaw;
	}

	public void geckoGlowPass(Identifier maskTexture, Runnable renderPass) {
		// The finally block restores the earlier mask, so nesting and exceptions leave the field
		// unchanged.
		Identifier previous = geckoGlowMask;
		try {
			geckoGlowMask = maskTexture;
			renderPass.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
		// A set glow mask takes over the whole pass and skips every other path.
		if (geckoGlowMask != null && renderType != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, nodeCollector, renderType, geckoGlowMask, true);
			return;
		}
		EntityType<?> type = pass.renderState().entityType;
		// The mesh path needs a known type and a visible entity, and is keyed by the type's
		// registry id.
		if (type != null && renderType != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, nodeCollector, renderType, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(type).toString())) {
				return;
			}
		}
		// Cube geometry handles a real model; the superclass runs only for a null render type or a
		// missing model.
		if (renderType != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, nodeCollector, renderType);
			return;
		}
		super.submitRenderTasks(pass, nodeCollector, renderType);
	}
}
