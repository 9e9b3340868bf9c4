/*
 * Renders the spider chaser hallucination through GeckoLib with a per-frame size factor.
 * addRenderData multiplies the ChaserScaleProcedure result by the entity's preview scale and
 * stores it under VISUAL_SCALE; scaleModelForRender reads it back and applies it on top of the
 * width and height scales. The texture and bounds lookups build a fresh render state outside the
 * normal render pipeline. submitRenderTasks uses the first path that applies: glow mask, animated
 * world mesh, cube geometry, then the GeckoLib default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderChaserHallucinationEntity;
import net.lanvirel.entity.model.SpiderChaserHallucinationModel;
import net.lanvirel.procedures.ChaserScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderChaserHallucinationRenderer
		extends
			GeoEntityRenderer<SpiderChaserHallucinationEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {

	/**
	 * Render-state key for the combined scale; readers default to 1, so a state without it draws
	 * at normal size.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_chaser_hallucination_visual_scale", Float.class);

	public SpiderChaserHallucinationRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderChaserHallucinationModel());
		this.shadowRadius = 0.5f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities draw translucent; invisible ones keep GeckoLib's own render type.
		if (!renderState.isInvisible) {
			return RenderTypes.entityTranslucent(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides these helper bones and their children; ifPresent leaves models without them
		// unaffected.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderChaserHallucinationEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		SpiderChaserHallucinationEntity entity = animatable;
		// For example, a procedure result of 1.5 and a preview scale of 2 stores 3.0.
		float scale = (float) ChaserScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		// With the example above, incoming scales of 1 become 3 on both axes.
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0f;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderChaserHallucinationEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			// A null texture reports "default", the same as any other entity type.
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderChaserHallucinationEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			// Depth reuses the width scale, so x and z grow together; the scale falls back to 1 if
			// the fresh state has no VISUAL_SCALE.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		// Other entity types get three zero extents.
		return new double[3];
	}

	private Identifier geckoGlowMask;

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// The previous mask is restored in finally, so nested passes and exceptions leave the
		// field as it was.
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
		// A glow mask set by geckoGlowPass takes priority over every other submit path.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			// A true result means the mesh was submitted and nothing else runs; false falls
			// through to cube geometry.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Reached when the render type is null, or the model is missingno and no earlier path
		// returned.
		super.submitRenderTasks(pass, tasks, type);
	}

}
