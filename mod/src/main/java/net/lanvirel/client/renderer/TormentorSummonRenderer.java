/*
 * Renders the tormentor summon with GeckoLib, adding a TormentorSummonLayer, a tinted body color,
 * a per-frame scale and an overridden yaw. The entity is never frustum-culled and gets no death
 * tilt. addRenderData stores the scale and a glow tint as data tickets. captureDefaultRenderState
 * replaces the body yaw with the entity's own visual yaw and zeroes the entity yaw while a facing
 * target exists. getRenderColor folds the entity tint into the color, and getRenderType switches
 * to translucent when that color's alpha drops below 255. Texture and bounds queries use
 * standalone render states, and geckoGlowPass temporarily sets the mask that submitRenderTasks
 * checks first.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TormentorSummonEntity;
import net.lanvirel.entity.layer.TormentorSummonLayer;
import net.lanvirel.entity.model.TormentorSummonModel;
import net.lanvirel.procedures.TormentorSummonScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorSummonRenderer extends GeoEntityRenderer<TormentorSummonEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource  {
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_tormentor_summon_visual_scale", Float.class);
	/**
	 * Set only for the duration of a geckoGlowPass callback; null means a normal pass.
	 */
	private Identifier geckoGlowMask;
	public TormentorSummonRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorSummonModel());
		this.shadowRadius = 0f;
		this.withRenderLayer(new TormentorSummonLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Alpha is the top byte of the ARGB color. The default of -1 gives 255 (opaque), while
		// 0x80FFFFFF gives 128, which selects the translucent type.
		if (!renderState.isInvisible
				&& renderState.getOrDefaultGeckolibData(DataTickets.RENDER_COLOR, -1) >>> 24 < 255)
			return RenderTypes.entityTranslucent(texture);
		// A visible summon with full alpha gets cutout; an invisible one uses the superclass type.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name bones together with their children.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TormentorSummonEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		TormentorSummonEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// Same scale scheme as the other renderers: for example, 1.2 × a preview scale of 1 stores
		// 1.2.
		float scale = (float) TormentorSummonScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
		// Stores the value from glowArgb, which ignores the entity and always returns
		// EntityTint.draw.
		renderState.addGeckolibData(GLOW_TINT, glowArgb(animatable));
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Missing data means a scale of 1.0, so the model keeps its base size.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	/**
	 * Zero rotation keeps the dying model upright.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	protected boolean affectedByCulling(TormentorSummonEntity entity) {
		// Returning false opts the summon out of the view-frustum check, so it is submitted even
		// when its bounds are off screen.
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof TormentorSummonEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(TormentorSummonEntity entity, float partialTick, float vanillaYaw) {
		// Delegates to the entity, passing the interpolation tick and the yaw that would otherwise
		// be used.
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(TormentorSummonEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		// Runs first so the default ticket and bodyRot exist before they are overwritten.
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// Starts from the ENTITY_BODY_YAW ticket if present, otherwise from bodyRot.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = this.ultimateVisualYaw(entity, partialTick, original);
		// Both the ticket and bodyRot receive the same yaw, so GeckoLib data and the vanilla field
		// agree.
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
		if (entity.ultimateFacingTarget() != null) {
			// While facing a target only the body yaw turns the model; the entity yaw is zeroed for this frame.
			state.yRot = 0.0F;
			state.addGeckolibData(DataTickets.ENTITY_YAW, 0.0F);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof TormentorSummonEntity entity) {
			// A fresh state, filled only by the model's additional data, serves this query.
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			// For example, a scale of 2, renderer widths of 1 and an entity scale of 1 give 2 on
			// every axis.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Saves and restores the previous mask so nested or failing draws leave it as it was.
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
		// Order: glow mask, world mesh, cube geometry, then GeckoLib's default.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// When this returns false, the pass falls through to the cube path.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

	/**
	 * Combines the entity's own tint with EntityTint.draw using EntityTint.multiply.
	 */
	public static int bodyArgb(TormentorSummonEntity entity) { return EntityTint.multiply(entity.tintArgb(), EntityTint.draw); }

	public static int glowArgb(TormentorSummonEntity entity) { return EntityTint.draw; }

	/** Glow tint, stored in {@link #addRenderData}. */
	public static final DataTicket<Integer> GLOW_TINT = DataTicket.create("lanvirel_tormentor_summon_glow_tint", Integer.class);

	@Override
	public int getRenderColor(TormentorSummonEntity entity, Void related, float partial) {
		// The GeckoLib default color is combined with bodyArgb, so the entity tint changes the
		// final body color and can set the alpha that getRenderType inspects.
		return EntityTint.multiply(super.getRenderColor(entity, related, partial), bodyArgb(entity));
	}
}
