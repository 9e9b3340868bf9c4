/*
 * Draws the millipede through GeckoLib with a cutout render type and no shadow. addRenderData
 * stores a 1.7 visual scale in the render state, and scaleModelForRender reads it back.
 * captureDefaultRenderState replaces the body yaw with one the entity samples. submitRenderTasks
 * tries a glow-mask pass, an animated world mesh, cube geometry and then GeckoLib's default, in
 * that order. geckoGlowMask is set only while geckoGlowPass runs. The texture and bounds queries
 * work on a fresh render state.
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

import net.lanvirel.entity.MillipedeMarauderEntity;
import net.lanvirel.entity.model.MillipedeMarauderModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * GeckoLib renderer for the Millipede Marauder (extends {@link GeoEntityRenderer}).
 */
public class MillipedeMarauderRenderer extends GeoEntityRenderer<MillipedeMarauderEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Set in addRenderData and read in scaleModelForRender and the bounds query, with 1.0 as the
	 * fallback when it is missing.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_millipede_marauder_visual_scale", Float.class);
	/**
	 * Stays null outside geckoGlowPass. A non-null value routes submitRenderTasks to
	 * GlowMaskSupport.
	 */
	private Identifier geckoGlowMask;

	public MillipedeMarauderRenderer(EntityRendererProvider.Context context) {
		super(context, new MillipedeMarauderModel());
		// Zero radius, so no shadow is drawn.
		this.shadowRadius = 0F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Invisible entities defer to the base type. Otherwise cutout drops transparent texels
		// instead of blending them.
		if (renderState.isInvisible) {
			return super.getRenderType(renderState, texture);
		}
		return RenderTypes.entityCutout(texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Helper bones and their children are skipped. A model without them is unaffected.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		// The look-rotation bone here is named "look".
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "look");
		// Applied after the head rotation, so it starts from the turned bones.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(MillipedeMarauderEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Base scale 1.7, folded with the entity's preview scale — see VISUAL_SCALE above.
		float scale = 1.7F;
		// Example: a preview scale of 2.0 gives 3.4.
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// If addRenderData never stored a scale, the fallback of 1.0 leaves the model unscaled.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof MillipedeMarauderEntity entity) {
			// Builds a new state and lets the model add its data, so texture choice matches
			// rendering. A non-millipede entity or a null id gives "default".
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	/** Visual body yaw as sampled by the entity, with the vanilla yaw passed in as its base. */
	private float ultimateVisualYaw(MillipedeMarauderEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(MillipedeMarauderEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// Falls back to bodyRot when GeckoLib has no body-yaw entry.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		// The yaw is written to both GeckoLib data and bodyRot so the two readers agree.
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof MillipedeMarauderEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			// Example: visual 1.7, scaleWidth 1, scaleHeight 1 and entity scale 1 give factors
			// 1.7, 1.7 and 1.7. x and z both use width.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			return ModelBoundsSupport.scaled(
					ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		// Other entity types get zero bounds.
		return new double[3];
	}

	/** Runs the draw with the given glow mask active, restoring the previous mask afterwards. */
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// The finally block puts back the earlier mask, even if draw throws, which keeps nested
		// glow passes consistent.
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
		// The glow pass runs first and needs both a type and a non-missingno model.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// Only visible entities with a known type try the mesh, which is keyed by registry id. A
		// false return continues on to cube geometry.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		// A null type or a missingno model leaves the drawing to GeckoLib.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
