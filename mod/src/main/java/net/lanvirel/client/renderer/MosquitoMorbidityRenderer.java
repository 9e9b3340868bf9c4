/*
 * Draws the mosquito through GeckoLib at a 0.9 visual scale, which addRenderData stores in the
 * render state and scaleModelForRender reads back. It turns no head bone, and it has no death
 * rotation. submitRenderTasks tries a glow-mask pass, an animated world mesh, cube geometry and
 * then GeckoLib's default. geckoGlowMask is only non-null during geckoGlowPass. The texture and
 * bounds queries use a freshly built render state.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.MosquitoMorbidityEntity;
import net.lanvirel.entity.model.MosquitoMorbidityModel;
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
 * GeckoLib renderer for the Mosquito Morbidity (extends {@link GeoEntityRenderer}).
 */
public class MosquitoMorbidityRenderer extends GeoEntityRenderer<MosquitoMorbidityEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Read by scaleModelForRender and the bounds query. Both use 1.0 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_mosquito_morbidity_visual_scale", Float.class);
	/**
	 * Switches submitRenderTasks to the glow path while it is set.
	 */
	private Identifier geckoGlowMask;

	public MosquitoMorbidityRenderer(EntityRendererProvider.Context context) {
		super(context, new MosquitoMorbidityModel());
		this.shadowRadius = 0.2F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Invisible entities keep the base type, and visible ones blend alpha translucently.
		if (renderState.isInvisible) {
			return super.getRenderType(renderState, texture);
		}
		return RenderTypes.entityTranslucent(texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Skips the helper bones with their children. This does nothing on models without them.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(MosquitoMorbidityEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Base scale 0.9, folded with the entity's preview scale — see VISUAL_SCALE above.
		float scale = 0.9F;
		// Example: a preview scale of 1.0 stores 0.9, which shrinks the model by 10%.
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// The 1.0 fallback keeps the given scales when no ticket was stored.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// A maximum of zero means the body does not rotate while dying.
		return 0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof MosquitoMorbidityEntity entity) {
			// A throwaway state is filled by the model so the texture lookup matches a real
			// render. It falls back to "default" for null ids or other entities.
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof MosquitoMorbidityEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			// Example: visual 0.9, scaleWidth 1 and entity scale 1 give 0.9 on every axis. x and z
			// share the width factor.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			return ModelBoundsSupport.scaled(
					ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		// Non-mosquito entities get three zeros.
		return new double[3];
	}

	/** Runs the draw with the given glow mask active, restoring the previous mask afterwards. */
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Saves and, in finally, restores the prior mask so that nested or throwing draws leave it
		// intact.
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
		// Glow needs a type and a real model. Otherwise the mesh path is tried next.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// The mesh is keyed by registry id and is only tried for visible entities. When it returns
		// false, cube geometry is tried.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		// Only a null type or a missingno model falls back to GeckoLib's default.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
