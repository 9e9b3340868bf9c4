/*
 * Draws the time clone through GeckoLib at seven times the entity's preview scale. addRenderData
 * puts that factor in the render state, scaleModelForRender applies it to both axes when drawing,
 * and geckoRendererDefaultBounds uses it for the model's bounds. A glow mask set by geckoGlowPass
 * redirects submitRenderTasks while its callback runs. Otherwise drawing tries an animated mesh,
 * then cube geometry, then GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ArachnoidTimeCloneEntity;
import net.lanvirel.entity.layer.ArachnoidTimeCloneLayer;
import net.lanvirel.entity.model.ArachnoidTimeCloneModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class ArachnoidTimeCloneRenderer extends GeoEntityRenderer<ArachnoidTimeCloneEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key for the clone's size factor; readers fall back to 1 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_arachnoid_time_clone_visual_scale", Float.class);
	/**
	 * Non-null only while geckoGlowPass is running its callback.
	 */
	private Identifier geckoGlowMask;

	public ArachnoidTimeCloneRenderer(EntityRendererProvider.Context context) {
		super(context, new ArachnoidTimeCloneModel());
		// Set independently of VISUAL_SCALE, so changing the clone's size does not change its
		// shadow.
		this.shadowRadius = 8f;
		this.withRenderLayer(new ArachnoidTimeCloneLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible clones use a cutout type; invisible ones keep GeckoLib's choice.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		} else {
			return super.getRenderType(renderState, texture);
		}
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name bones with their children when present; missing bones are
		// skipped.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}
	@Override
	public void addRenderData(ArachnoidTimeCloneEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Example: a preview scale of 0.5 stores 3.5, which scaleModelForRender applies to width
		// and height.
		float scale = 7.0f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A state without the key draws at GeckoLib's own scale.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}
	/**
	 * Returning 0 stops the death animation from tilting the model.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof ArachnoidTimeCloneEntity entity) {
			// Builds and fills a fresh state just to ask the model for the texture; other entities
			// or a null texture give "default".
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ArachnoidTimeCloneEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// Falls back to 1 if the fresh state carries no scale.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			// With the stored 7, scaleWidth 1 and entity scale 1, the bounds grow sevenfold; depth
			// reuses the width factor.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		// Any other entity gets zero bounds.
		return new double[3];
	}

	// Runs the draw with the given glow mask active, restoring the previous mask afterwards.
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = this.geckoGlowMask;
		// submitRenderTasks reads this field during draw, so only submissions inside the callback
		// are masked; keeping the old value lets passes nest.
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// The glow path comes first and needs both a render type and a real model.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		var entityType = pass.renderState().entityType;
		// Invisible states or an unknown entity type skip the mesh and go to cube geometry.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// The registry key string names the mesh; false means nothing was submitted.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Reached only with a null type or a missingno model.
		super.submitRenderTasks(pass, tasks, type);
	}

}
