/*
 * Renders the tormentor flash animation entity through GeckoLib, enlarged eight times its preview
 * scale and with a wide shadow. The scale is saved per frame in the render state and then
 * multiplied into the model's width and height. The same saved value also sizes the bounds
 * reported to other client code. Texture and bounds queries each build a fresh render state for
 * the entity. A glow mask, set for the span of one callback, redirects submission to a glow-only
 * path; otherwise submission tries an animated mesh, then cube geometry, then GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TormentorFlashAnimEntity;
import net.lanvirel.entity.model.TormentorFlashAnimModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class TormentorFlashAnimRenderer
		extends
			GeoEntityRenderer<TormentorFlashAnimEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Key under which the per-frame visual scale travels in the render state.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket
			.create("lanvirel_tormentor_flash_anim_visual_scale", Float.class);
	/**
	 * Glow mask for the submission in progress, or null outside any glow pass.
	 */
	private Identifier geckoGlowMask;
	public TormentorFlashAnimRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorFlashAnimModel());
		this.shadowRadius = 20f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState,
			Identifier texture) {
		// Cutout is used for visible entities; invisible ones defer to GeckoLib so its
		// invisibility handling still applies.
		return renderState.isInvisible
				? super.getRenderType(renderState, texture)
				: RenderTypes.entityCutout(texture);
	}

	public void adjustModelBonesForRender(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// The helper bones named hitbox and tag_name are skipped with all their children, so they
		// never reach the drawn geometry.
		snapshots.ifPresent("hitbox", boneSnapshot -> {
			boneSnapshot.skipRender(true).skipChildrenRender(true);
		});
		snapshots.ifPresent("tag_name", boneSnapshot -> {
			boneSnapshot.skipRender(true).skipChildrenRender(true);
		});
		// Pose overrides from the render state are applied after the helper bones have been
		// hidden.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TormentorFlashAnimEntity animatable,
			Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		// Example: a preview scale of 1 gives 8, and 0.25 gives 2.
		float baseScale = 8f;
		renderState.addGeckolibData(VISUAL_SCALE,
				baseScale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			float widthScale, float heightScale) {
		// With no stored scale the factor is 1, so GeckoLib's own width and height pass through
		// unchanged.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(
				VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale,
				heightScale * scale);
	}

	/**
	 * Zero as the maximum death rotation means no dying tilt angle comes from here.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0f;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float time) {
		// Resolves the texture from a freshly built state; a null texture or a non-matching entity
		// yields "default".
		if (entity instanceof TormentorFlashAnimEntity e) {
			GeoRenderState state = createRenderState(e, null);
			getGeoModel().addAdditionalStateData(e, null, state);
			Identifier resource = getGeoModel().getTextureResource(state);
			return resource == null ? "default" : resource.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof TormentorFlashAnimEntity e) {
			GeoRenderState state = createRenderState(e, null);
			getGeoModel().addAdditionalStateData(e, null, state);
			BakedGeoModel baked = getGeoModel()
					.getBakedModel(getGeoModel().getModelResource(state));
			// The scale is taken from the fresh state, or 1 if it holds none. Example: scale 8,
			// scaleWidth 1, scaleHeight 0.5 and entity scale 1 give X and Z times 8 and Y times 4.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f)
					.doubleValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(baked),
					scale * scaleWidth * e.getScale(),
					scale * scaleHeight * e.getScale(),
					scale * scaleWidth * e.getScale());
		}
		// Any other entity gets an all-zero array of length three.
		return new double[3];
	}

	public void geckoGlowPass(Identifier mask, Runnable pass) {
		// Saving and restoring the previous mask lets glow passes nest, and the restore runs even
		// if the callback throws.
		Identifier previous = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			pass.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
		// A glow mask bypasses every other path, provided there is a render type and a real model.
		if (geckoGlowMask != null && renderType != null
				&& !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType,
					geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = renderPassInfo.renderState().entityType;
		if (entityType != null && renderType != null
				&& !renderPassInfo.renderState().isInvisible) {
			Identifier source = getGeoModel()
					.getTextureResource(renderPassInfo.renderState());
			// The mesh path gets the model texture and the entity type's registry key; when it
			// declines, submission continues below.
			if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector,
					renderType, source,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType)
							.toString()))
				return;
		}
		// Cube geometry covers any remaining case that has both a render type and a real model.
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, nodeCollector,
					renderType);
			return;
		}
		super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
	}

}
