/*
 * Draws the Diabolos Decimator through GeckoLib and answers texture and bounds queries for it.
 * addRenderData stores a per-frame scale under VISUAL_SCALE, which scaleModelForRender applies to
 * the model and geckoRendererDefaultBounds folds into the model extents. captureDefaultRenderState
 * swaps in the entity's visual yaw. submitRenderTasks picks one drawing route per pass, and
 * geckoGlowPass briefly sets the mask that selects the glow route.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.DiabolosDecimatorEntity;
import net.lanvirel.entity.layer.DiabolosDecimatorLayer;
import net.lanvirel.entity.model.DiabolosDecimatorModel;
import net.lanvirel.procedures.DiabolosSizeProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DiabolosDecimatorRenderer extends GeoEntityRenderer<DiabolosDecimatorEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Written in addRenderData and read with a fallback of 1 by scaleModelForRender and
	 * geckoRendererDefaultBounds.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_diabolos_decimator_visual_scale", Float.class);

	/**
	 * Null outside geckoGlowPass; while set, submitRenderTasks sends drawable passes to
	 * GlowMaskSupport.
	 */
	private Identifier geckoGlowMask;

	public DiabolosDecimatorRenderer(EntityRendererProvider.Context context) {
		super(context, new DiabolosDecimatorModel());
		this.shadowRadius = 8f;
		withRenderLayer(new DiabolosDecimatorLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible states use the cutout entity type; invisible ones keep the base renderer's
		// choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones and their children are hidden before BonePoseSupport poses
		// the rest.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(DiabolosDecimatorEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		DiabolosDecimatorEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// The double result is narrowed to float and multiplied by the preview scale: size 2 with
		// preview scale 0.5 stores 1.
		float scale = (float) DiabolosSizeProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Both axes get the same factor, so a stored 2 turns incoming 1 by 1 into 2 by 2.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// Zero gives the death rotation no angle to turn the model through.
		return 0.0F;
	}

	@Override
	protected boolean affectedByCulling(DiabolosDecimatorEntity entity) {
		// False keeps the entity from being skipped by the view-frustum check.
		return false;
	}

	@Override
	public String geckoRendererTexture(net.minecraft.world.entity.Entity raw, float partial) {
		// Builds a fresh state with no related object, fills the model's extra data and asks for
		// its texture; a null texture or another entity type yields default.
		if (raw instanceof DiabolosDecimatorEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(DiabolosDecimatorEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(DiabolosDecimatorEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		// The base capture runs first so bodyRot and the GeckoLib yaw exist before being
		// overwritten; the new yaw goes to both so they agree.
		super.captureDefaultRenderState(entity, related, state, partialTick);
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
		// With a facing target, head yaw is zeroed in both places too.
		if (entity.ultimateFacingTarget() != null) {
			state.yRot = 0f;
			state.addGeckolibData(DataTickets.ENTITY_YAW, 0f);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		if (raw instanceof DiabolosDecimatorEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			// The width factor serves x and z: scale 2, scaleWidth 1 and entity scale 1.5 give 3
			// on each; other entities get all-zero bounds.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	// Runs the draw with the given glow mask active, then restores the previous mask
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Keeping the prior mask lets passes nest, and finally restores it even if draw throws.
		Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass,
								  OrderedSubmitNodeCollector tasks,
								  RenderType type) {
		// Routes in order: glow mask, AnimatedWorldMesh for visible states with an entity type
		// when it reports success, CubeGeometrySupport, then the base renderer only if type is
		// null or the model is missingno.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null) {
			if (!pass.renderState().isInvisible) {
				Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
				// The entity type's registry key is passed along; false falls through to the next
				// route.
				if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
					return;
			}
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
