/*
 * Renders the first tormentor form through GeckoLib at eight times its preview scale, using a
 * translucent render type when visible. addRenderData places the scale in the render state.
 * scaleModelForRender and geckoRendererDefaultBounds both multiply by it, so the drawn model and
 * the measured bounds match. Texture and bounds lookups build their own render state with a null
 * related object. geckoGlowPass sets a mask field that submitRenderTasks reads first; without a
 * mask, the animated mesh, cube geometry and GeckoLib's default are tried in that order.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TormentorInitialEntity;
import net.lanvirel.entity.model.TormentorInitialModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class TormentorInitialRenderer
		extends
			GeoEntityRenderer<TormentorInitialEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key for the per-frame visual scale, with 1 assumed when absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket
			.create("lanvirel_tormentor_initial_visual_scale", Float.class);
	/**
	 * Holds a mask only during geckoGlowPass; submitRenderTasks checks it before anything else.
	 */
	private Identifier geckoGlowMask;
	public TormentorInitialRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorInitialModel());
		this.shadowRadius = 20f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState,
			Identifier texture) {
		// Unlike cutout, the translucent type blends partial texture alpha for visible entities;
		// invisible ones keep GeckoLib's type.
		return renderState.isInvisible
				? super.getRenderType(renderState, texture)
				: RenderTypes.entityTranslucent(texture);
	}

	public void adjustModelBonesForRender(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name bones along with their children, and skips any that the
		// model lacks.
		snapshots.ifPresent("hitbox", boneSnapshot -> {
			boneSnapshot.skipRender(true).skipChildrenRender(true);
		});
		snapshots.ifPresent("tag_name", boneSnapshot -> {
			boneSnapshot.skipRender(true).skipChildrenRender(true);
		});
		// Pose data carried by the render state is applied once the helper bones are hidden.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TormentorInitialEntity animatable,
			Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		// Example: a preview scale of 0.5 stores 4.
		float baseScale = 8f;
		renderState.addGeckolibData(VISUAL_SCALE,
				baseScale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			float widthScale, float heightScale) {
		// Example: incoming factors 1 and 1 with a stored 4 become 4 and 4.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(
				VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale,
				heightScale * scale);
	}

	/**
	 * A zero maximum death rotation gives the dying pose no tilt from this renderer.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0f;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float time) {
		// A fresh state with the model's extra data picks the texture; a null result or a foreign
		// entity type gives "default".
		if (entity instanceof TormentorInitialEntity e) {
			GeoRenderState state = createRenderState(e, null);
			getGeoModel().addAdditionalStateData(e, null, state);
			Identifier resource = getGeoModel().getTextureResource(state);
			return resource == null ? "default" : resource.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof TormentorInitialEntity e) {
			GeoRenderState state = createRenderState(e, null);
			getGeoModel().addAdditionalStateData(e, null, state);
			BakedGeoModel baked = getGeoModel()
					.getBakedModel(getGeoModel().getModelResource(state));
			// Bounds come from the baked model, with the width factor applied to X and Z and the
			// height factor to Y. Both are also multiplied by the visual scale and the entity
			// scale; e.g. visual scale 8, scaleWidth 1 and entity scale 1.5 give 12 on X and Z.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f)
					.doubleValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(baked),
					scale * scaleWidth * e.getScale(),
					scale * scaleHeight * e.getScale(),
					scale * scaleWidth * e.getScale());
		}
		// Foreign entity types report zero extents.
		return new double[3];
	}

	public void geckoGlowPass(Identifier mask, Runnable pass) {
		// The finally block restores the prior mask even when the callback throws, so an outer
		// pass keeps its own mask.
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
		// While a mask is set, the glow path takes the whole submission, provided the render type
		// is non-null and the model is real.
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
			// Visible entities of a known type try the animated mesh first, keyed by the registry
			// name; a false return moves on to cube geometry.
			if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector,
					renderType, source,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType)
							.toString()))
				return;
		}
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, nodeCollector,
					renderType);
			return;
		}
		// Only a null render type or the missing model reaches here.
		super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
	}

}
