/*
 * Draws TORMENTOREntity through GeckoLib, using a cutout render type while it is visible and
 * hiding the "hitbox" and "tag_name" bones. addRenderData stores 0.1 times the entity's preview
 * scale under VISUAL_SCALE, and scaleModelForRender reads it back to scale width and height alike.
 * The texture and bounds methods build a standalone render state so they can answer for any Entity
 * outside a render pass. submitRenderTasks picks one drawing path per pass, in this order: glow
 * mask while geckoGlowPass runs, animated world mesh, cube geometry, and finally GeckoLib's
 * default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.entity.model.TORMENTORModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class TORMENTORRenderer extends GeoEntityRenderer<TORMENTOREntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Key that carries the per-entity scale from addRenderData to scaleModelForRender and
	 * geckoRendererDefaultBounds.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_tormentor_visual_scale", Float.class);
	/**
	 * Set only while geckoGlowPass runs its pass; a non-null value sends submitRenderTasks down
	 * the glow-mask path.
	 */
	private Identifier geckoGlowMask;

	public TORMENTORRenderer(EntityRendererProvider.Context context) {
		super(context, new TORMENTORModel());
		this.shadowRadius = 20f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderstate, Identifier texture) {
		// Visible states always get a cutout type, and invisible ones fall back to the superclass
		// choice.
		if (!renderstate.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderstate, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// ifPresent lets models that lack these marker bones render unchanged, and skipping
		// children hides everything attached beneath them.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TORMENTOREntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		float size = 0.1f;
		// With a preview scale of 1, the model is drawn at one tenth of its authored size.
		renderState.addGeckolibData(VISUAL_SCALE, size * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// The default of 1 leaves GeckoLib's scaling unchanged when no VISUAL_SCALE was stored.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// A maximum rotation of zero means the dying body is never tipped over.
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		// Other entity types get the "default" placeholder, and so does a model that resolves no
		// texture.
		if (!(entity instanceof TORMENTOREntity animatable))
			return "default";
		// The state is built from the entity alone and then filled by the model, so the texture
		// matches the model's own selection logic.
		var state = createRenderState(animatable, null);
		getGeoModel().addAdditionalStateData(animatable, null, state);
		var texture = getGeoModel().getTextureResource(state);
		return texture == null ? "default" : texture.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (!(entity instanceof TORMENTOREntity animatable))
			return new double[3];
		var state = createRenderState(animatable, null);
		getGeoModel().addAdditionalStateData(animatable, null, state);
		var bakedModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
		// Falls back to 1 when the state holds no VISUAL_SCALE; the width factor is used for both
		// the first and third axes.
		var visualScale = (double) state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(bakedModel),
				visualScale * scaleWidth * animatable.getScale(),
				visualScale * scaleHeight * animatable.getScale(),
				visualScale * scaleWidth * animatable.getScale());
	}

	// Runs the pass with the given glow mask active, restoring the previous mask afterwards
	public void geckoGlowPass(Identifier lightMapTexture, Runnable pass) {
		// Restoring the previous mask in finally keeps nested glow passes correct and clears the
		// mask even if the pass throws.
		Identifier previous = geckoGlowMask;
		try {
			geckoGlowMask = lightMapTexture;
			pass.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
		// The glow pass takes priority but needs a render type and a real model rather than
		// GeckoLib's missingno placeholder.
		if (geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = renderPassInfo.renderState().entityType;
		// The animated mesh is tried only for visible states with a known type, keyed by the
		// registry id string; if it declines, the next path is tried.
		if (entityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// The superclass path is reached only when the render type is null or the model is
		// missingno.
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, nodeCollector, renderType);
			return;
		}
		super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
	}
}
