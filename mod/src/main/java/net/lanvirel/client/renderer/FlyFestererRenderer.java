/*
 * Draws the fly festerer with a GeckoLib model, translucent while visible, scaled by a fixed 1.2
 * times the entity's preview scale. Bone adjustment hides the helper bones, turns the head bone
 * toward the look direction through GeckoLib's hardcoded head rotation, and then applies the
 * shared poses. captureDefaultRenderState replaces the body yaw with one sampled from the entity.
 * The geckoGlowMask field links geckoGlowPass to submitRenderTasks, which tries a glow draw, an
 * animated mesh, cube geometry and then the parent, in that order.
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

import net.lanvirel.entity.FlyFestererEntity;
import net.lanvirel.entity.model.FlyFestererModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class FlyFestererRenderer extends GeoEntityRenderer<FlyFestererEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Key holding the size multiplier between addRenderData and the scaling and bounds code;
	 * missing values read as 1.0.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_fly_festerer_visual_scale", Float.class);
	private Identifier geckoGlowMask;

	public FlyFestererRenderer(EntityRendererProvider.Context context) {
		super(context, new FlyFestererModel());
		// A small 0.1 shadow radius for the small model.
		this.shadowRadius = 0.1f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState livingEntityRenderState, Identifier texturePath) {
		// Translucent rather than cutout when visible, so partly transparent texels blend.
		// Invisible state defers to the parent.
		if (!livingEntityRenderState.isInvisible)
			return RenderTypes.entityTranslucent(texturePath);
		return super.getRenderType(livingEntityRenderState, texturePath);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		// The head rotation runs after the helper bones are hidden and before BonePoseSupport, so
		// the shared poses are applied last.
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(FlyFestererEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Fixed base size. A preview scale of 1 stores 1.2, and scaleModelForRender then turns
		// unit scales into 1.2 on both axes.
		float scale = 1.2f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Uses 1.0 when no multiplier was stored, leaving the incoming scales unchanged.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0;
	}

	@Override
	public String geckoRendererTexture(Entity owner, float partialTick) {
		if (owner instanceof FlyFestererEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(FlyFestererEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(FlyFestererEntity animatable,
			Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// The parent populates the state first, which the yaw lookup below depends on.
		super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
		// The recorded body-yaw ticket is preferred over bodyRot as input to the entity's own yaw
		// sampling.
		float original = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW,
				renderState.bodyRot);
		float yaw = ultimateVisualYaw(animatable, partialTick, original);
		// Both stores receive the sampled yaw, keeping GeckoLib's ticket and bodyRot consistent
		// for the rest of the frame.
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		renderState.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity owner) {
		if (owner instanceof FlyFestererEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// The width product sets both X and Z, and the height product sets Y. With a stored
			// 1.2 and unit scales, each extent of the raw model box grows by 1.2.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		// Non-matching owners get an all-zero bounds array.
		return new double[] { 0d, 0d, 0d };
	}

	public void geckoGlowPass(Identifier mask, Runnable drawBase) {
		// The caller's mask is active only while drawBase runs; the finally block puts back the
		// previous value even on an exception.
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
		// When a mask is set, glow drawing replaces every other path for this pass, provided a
		// type exists and the model is not missingno.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// The registry id of the entity type selects the mesh. A true result ends the pass
			// here.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// The cube-geometry fallback handles any draw not yet taken. The parent call below only
		// runs for a null type or a missingno model.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

}
