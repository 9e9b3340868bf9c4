/*
 * Draws the shadow clone moth with GeckoLib. Its size factor is computed from the entity's level
 * by MothShadowCloneEntityVisualScaleProcedure and multiplied by the preview scale. addRenderData
 * writes that factor to the render state, and scaleModelForRender reads it back onto both axes.
 * Texture and bounds queries rebuild a render state from the entity, and a glow mask set during
 * geckoGlowPass sends submitRenderTasks to glow drawing.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.MothShadowCloneEntity;
import net.lanvirel.entity.model.MothShadowCloneModel;
import net.lanvirel.procedures.MothShadowCloneEntityVisualScaleProcedure;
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

public class MothShadowCloneRenderer extends GeoEntityRenderer<MothShadowCloneEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Holds the clone's combined size factor for one render state; when absent, readers use 1.0.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_moth_shadow_clone_visual_scale", Float.class);
	/**
	 * Set by geckoGlowPass only around its callback, and null the rest of the time.
	 */
	private Identifier geckoGlowMask;

	public MothShadowCloneRenderer(EntityRendererProvider.Context context) {
		super(context, new MothShadowCloneModel());
		this.shadowRadius = 2f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible clones draw as cutout; invisible ones use whatever the base renderer picks.
		return !renderState.isInvisible ? RenderTypes.entityCutout(texture) : super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Strips the hitbox and tag_name bones, with their children, if the model defines them.
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		// Runs after the head rotation, so it works on the already turned head.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(MothShadowCloneEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		MothShadowCloneEntity entity = animatable;
		Level world = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		// The procedure's double result is narrowed to float and then multiplied by the preview
		// scale. Example: 1.5 and 2.0 store 3.0.
		float scale = (float)(MothShadowCloneEntityVisualScaleProcedure.execute(world));
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		// Width and height get the same factor, so the model's proportions are kept.
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// Returning zero as the maximum death rotation keeps any death tilt scaled by it at zero.
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof MothShadowCloneEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof MothShadowCloneEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Saving the mask and restoring it in finally keeps nested passes and thrown exceptions
		// from leaving the wrong mask active.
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
		// The glow branch comes first, so no other path draws while a mask is set.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> inspectedType = pass.renderState().entityType;
		// Invisible clones, and states without an entity type, skip the animated mesh attempt
		// entirely.
		if (inspectedType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(inspectedType).toString())) {
				return;
			}
		}
		// A false return from the mesh path, or an invisible clone, lands here when the model is
		// real.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Only a null type or the missingno model reaches the default GeckoLib submission.
		super.submitRenderTasks(pass, tasks, type);
	}
}
