/*
 * Draws the enormous spider hallucination with a GeckoLib model, scaled per entity by the value
 * RandomSpiderSizeProcedure returns. addRenderData stores that size in the render state, and
 * scaleModelForRender and geckoRendererDefaultBounds read it back. captureDefaultRenderState
 * replaces the body yaw with one sampled from the entity. submitRenderTasks checks the
 * geckoGlowMask field, which geckoGlowPass sets only while its callback runs, before it tries the
 * other submit helpers in a fixed order. geckoRendererTexture and geckoRendererDefaultBounds
 * answer outside queries by building a fresh render state for the entity.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.EnormousSpiderHallucinationEntity;
import net.lanvirel.entity.model.EnormousSpiderHallucinationModel;
import net.lanvirel.procedures.RandomSpiderSizeProcedure;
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

public class EnormousSpiderHallucinationRenderer extends GeoEntityRenderer<EnormousSpiderHallucinationEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key for the final size multiplier, written in addRenderData and read with a
	 * default of 1.0 wherever the key is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_enormous_spider_hallucination_visual_scale", Float.class);
	/**
	 * Mask used by submitRenderTasks; it is non-null only inside a geckoGlowPass call.
	 */
	private Identifier geckoGlowMask;

	public EnormousSpiderHallucinationRenderer(EntityRendererProvider.Context context) {
		super(context, new EnormousSpiderHallucinationModel());
		// A shadow radius of 8 blocks, to match the very large model.
		this.shadowRadius = 8f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState livingEntityRenderState, Identifier texturePath) {
		// Visible entities use a cutout type; invisible ones keep whatever the parent renderer
		// picks.
		if (!livingEntityRenderState.isInvisible)
			return RenderTypes.entityCutout(texturePath);
		return super.getRenderType(livingEntityRenderState, texturePath);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and name-tag helper bones and their children when the model has them,
		// then applies the shared bone poses.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(EnormousSpiderHallucinationEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		EnormousSpiderHallucinationEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// The procedure's result becomes the base size for this frame; it is then multiplied by
		// the entity's preview scale before being stored.
		float scale = (float) RandomSpiderSizeProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Multiplies both axes by the stored multiplier. With a procedure result of 3 and a
		// preview scale of 1, incoming width and height scales of 1 become 3.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0;
	}

	@Override
	public String geckoRendererTexture(Entity owner, float partialTick) {
		if (owner instanceof EnormousSpiderHallucinationEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(EnormousSpiderHallucinationEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(EnormousSpiderHallucinationEntity animatable,
			Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// The parent call runs first so that the yaw ticket and bodyRot hold this frame's values
		// before they are read.
		super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
		// Falls back to bodyRot when no body-yaw ticket was recorded, then lets the entity adjust
		// that angle.
		float original = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW,
				renderState.bodyRot);
		float yaw = ultimateVisualYaw(animatable, partialTick, original);
		// Writes the result to both the GeckoLib ticket and bodyRot so that readers of either
		// field see the same angle.
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		renderState.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity owner) {
		if (owner instanceof EnormousSpiderHallucinationEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// Reads the size multiplier from the fresh state. The X and Z extents both use
			// scaleWidth, and Y uses scaleHeight; each is also multiplied by the entity's own
			// scale. A multiplier of 2 with all other factors at 1 doubles every extent.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		// Any other entity type gets zero extents.
		return new double[] { 0d, 0d, 0d };
	}

	public void geckoGlowPass(Identifier mask, Runnable drawBase) {
		Identifier previous = this.geckoGlowMask;
		// The finally block restores the earlier mask even if drawBase throws, so nested glow
		// passes unwind correctly.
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
		// Tried in order: a glow-mask draw, then the animated world mesh, then cube geometry. The
		// parent's submit is reached only when type is null or the model reports isMissingno.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// AnimatedWorldMesh.submit is keyed by the entity type's registry id, and its boolean
			// decides whether the later fallbacks still run.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

}
