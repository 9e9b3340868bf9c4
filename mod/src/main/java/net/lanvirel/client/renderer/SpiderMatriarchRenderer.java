/*
 * Draws the Spider Matriarch through GeckoLib at 15 times its preview scale, with a
 * SpiderMatriarchLayer, a 2-block shadow radius and frustum culling turned off. addRenderData
 * stores the scale under VISUAL_SCALE, and both scaleModelForRender and geckoRendererDefaultBounds
 * read it back. captureDefaultRenderState replaces the body yaw with the entity's sampled visual
 * yaw and clears the head yaw while it faces a target. submitRenderTasks tries a glow mask, an
 * animated world mesh, cube geometry and the GeckoLib default, in that order.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderMatriarchEntity;
import net.lanvirel.entity.layer.SpiderMatriarchLayer;
import net.lanvirel.entity.model.SpiderMatriarchModel;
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
 * GeckoLib Spider Matriarch renderer.
 */
public class SpiderMatriarchRenderer extends GeoEntityRenderer<SpiderMatriarchEntity, LivingEntityRenderState>
	implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Per-frame scale key on the render state, read with a 1.0 fallback.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_matriarch_visual_scale", Float.class);

	/**
	 * Only non-null inside geckoGlowPass, where it redirects submitRenderTasks to the glow-mask
	 * draw.
	 */
	private Identifier geckoGlowMask;

	public SpiderMatriarchRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderMatriarchModel());
		this.shadowRadius = 2f;
		withRenderLayer(new SpiderMatriarchLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Invisible entities fall back to the base renderer's type; all others draw with cutout.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name helper bones are never drawn.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		// BonePoseSupport receives the snapshots after the helper bones are hidden.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderMatriarchEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// A preview scale of 1 stores 15.0, and 0.2 stores 3.0.
		int level = 15;
		renderState.addGeckolibData(VISUAL_SCALE, (float) level * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// At the stored scale of 15, an incoming width of 1.0 becomes 15.0.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// The maximum death rotation is zero.
		return 0f;
	}

	@Override
	protected boolean affectedByCulling(SpiderMatriarchEntity entity) {
		// Returning false keeps the matriarch from being dropped by frustum culling when its box
		// is off-screen.
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		// The model fills a fresh state with no related object before the texture lookup; a null
		// texture or another entity type answers default.
		if (entity instanceof SpiderMatriarchEntity matriarch) {
			GeoRenderState state = createRenderState(matriarch, null);
			this.getGeoModel().addAdditionalStateData(matriarch, null, state);
			Identifier texture = this.getGeoModel().getTextureResource(state);
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(SpiderMatriarchEntity matriarch, float partialTick, float vanillaYaw) {
		return matriarch.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderMatriarchEntity entity, Void relatedObject, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, relatedObject, state, partialTick);
		// Super must run first to fill the GeckoLib body yaw, and bodyRot is the fallback; the
		// sampled yaw is then written to both.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
		if (entity.ultimateFacingTarget() != null) {
			// While facing a target, the body yaw alone carries the rotation.
			state.yRot = 0.0f;
			state.addGeckolibData(DataTickets.ENTITY_YAW, 0.0f);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof SpiderMatriarchEntity matriarch) {
			GeoRenderState state = createRenderState(matriarch, null);
			this.getGeoModel().addAdditionalStateData(matriarch, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// The scale falls back to 1.0 when absent, then multiplies by the renderer scale and
			// the entity scale, width on x and z and height on y, so 15 × 1 × 1 gives 15.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).doubleValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				scale * this.scaleWidth * matriarch.getScale(), scale * this.scaleHeight * matriarch.getScale(),
				scale * this.scaleWidth * matriarch.getScale());
		}
		// Any other entity type gets three zeros.
		return new double[3];
	}

	// Runs the draw with the given glow mask, restoring the previous mask afterwards.
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = geckoGlowMask;
		try {
			// Because restoration sits in finally, a throwing draw still leaves the previous mask,
			// and nested passes unwind correctly.
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// The glow pass submits the mask and stops there.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// The world mesh is keyed by the entity type's registry id, and a true return means it
		// drew the entity.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier gecko = this.getGeoModel().getTextureResource((GeoRenderState) pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, gecko, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// A missing render type or the missing model sends the pass to the GeckoLib default
		// instead of cube geometry.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
		} else {
			super.submitRenderTasks(pass, tasks, type);
		}
	}
}
