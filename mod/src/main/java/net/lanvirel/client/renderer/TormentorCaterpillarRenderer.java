/*
 * Draws the tormentor caterpillar through GeckoLib at seven times its preview scale, and answers
 * texture and bounds queries from other client code. addRenderData stores that scale in the render
 * state under VISUAL_SCALE. scaleModelForRender reads it back to size the drawn model, and
 * geckoRendererDefaultBounds reads it from its own state to size the reported bounds.
 * geckoGlowPass sets a glow mask for the span of one callback. submitRenderTasks checks that mask
 * first, then tries an animated world mesh, then cube geometry, and only then falls back to
 * GeckoLib's own path.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TormentorCaterpillarEntity;
import net.lanvirel.entity.model.TormentorCaterpillarModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class TormentorCaterpillarRenderer
		extends
			GeoEntityRenderer<TormentorCaterpillarEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Per-render-state key for the visual scale; readers fall back to 1 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket
			.create("lanvirel_tormentor_caterpillar_visual_scale", Float.class);
	/**
	 * Set only while geckoGlowPass runs its callback; at all other times it holds whatever value
	 * was there before the pass.
	 */
	private Identifier geckoGlowMask;
	public TormentorCaterpillarRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorCaterpillarModel());
		// The shadow radius is fixed here and does not follow VISUAL_SCALE.
		this.shadowRadius = 3f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState,
			Identifier texture) {
		// Invisible entities keep GeckoLib's render type; visible ones use cutout, which draws
		// each texel either fully or not at all.
		return renderState.isInvisible
				? super.getRenderType(renderState, texture)
				: RenderTypes.entityCutout(texture);
	}

	public void adjustModelBonesForRender(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// Hitbox and name-tag helper bones, and their children, are left out of the drawn mesh;
		// ifPresent does nothing for models without them.
		snapshots.ifPresent("hitbox", boneSnapshot -> {
			boneSnapshot.skipRender(true).skipChildrenRender(true);
		});
		snapshots.ifPresent("tag_name", boneSnapshot -> {
			boneSnapshot.skipRender(true).skipChildrenRender(true);
		});
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TormentorCaterpillarEntity animatable,
			Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		// Example: a preview scale of 1 stores 7, and 0.5 stores 3.5.
		float baseScale = 7f;
		renderState.addGeckolibData(VISUAL_SCALE,
				baseScale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			float widthScale, float heightScale) {
		// Width and height factors are multiplied by the stored scale, so factors 1 and 1 with a
		// stored 7 become 7 and 7.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(
				VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale,
				heightScale * scale);
	}

	/**
	 * Supplies zero as the maximum death rotation, so this renderer gives no tilt angle to the
	 * dying pose.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0f;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float time) {
		// Builds a throwaway state with a null related object and lets the model add its extra
		// data, so the texture resolves the same way as in a real frame.
		if (entity instanceof TormentorCaterpillarEntity e) {
			GeoRenderState state = createRenderState(e, null);
			getGeoModel().addAdditionalStateData(e, null, state);
			Identifier resource = getGeoModel().getTextureResource(state);
			return resource == null ? "default" : resource.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof TormentorCaterpillarEntity e) {
			GeoRenderState state = createRenderState(e, null);
			getGeoModel().addAdditionalStateData(e, null, state);
			// Measures the baked model of the resource chosen for the fresh state. X and Z are
			// scaled by scaleWidth and Y by scaleHeight, each multiplied by the visual scale and
			// the entity scale; with visual scale 7, both factors 1 and entity scale 2, every axis
			// is multiplied by 14.
			BakedGeoModel baked = getGeoModel()
					.getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f)
					.doubleValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(baked),
					scale * scaleWidth * e.getScale(),
					scale * scaleHeight * e.getScale(),
					scale * scaleWidth * e.getScale());
		}
		// Other entity types report three zero extents.
		return new double[3];
	}

	public void geckoGlowPass(Identifier mask, Runnable pass) {
		// The finally block restores the earlier mask, so nested passes unwind in order and a
		// throwing callback leaves no mask behind.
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
		// The glow pass wins while a mask is set, as long as the render type is non-null and the
		// model is not the missing-model placeholder.
		if (geckoGlowMask != null && renderType != null
				&& !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType,
					geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = renderPassInfo.renderState().entityType;
		// The animated mesh is tried only for visible entities of a known type, keyed by that
		// type's registry name; a false result falls through.
		if (entityType != null && renderType != null
				&& !renderPassInfo.renderState().isInvisible) {
			Identifier source = getGeoModel()
					.getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector,
					renderType, source,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType)
							.toString()))
				return;
		}
		// Reaching GeckoLib's default submission requires a null render type or the missing model.
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, nodeCollector,
					renderType);
			return;
		}
		super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
	}

}
