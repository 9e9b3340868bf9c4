/*
 * Renders SpiderLungerEntity through GeckoLib at 4.2 times its preview scale, without a shadow,
 * culling or a death tilt. After the default render state is captured, the body yaw is replaced
 * with a visual yaw sampled from the entity. The data ticket and bodyRot then carry the same
 * angle. VISUAL_SCALE, written in addRenderData, drives both scaleModelForRender and
 * geckoRendererDefaultBounds. geckoGlowPass sets a glow mask for the span of one callback, and
 * submitRenderTasks checks it before trying the animated world mesh, cube geometry and base
 * GeckoLib submission.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderLungerEntity;
import net.lanvirel.entity.layer.SpiderLungerLayer;
import net.lanvirel.entity.model.SpiderLungerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class SpiderLungerRenderer extends GeoEntityRenderer<SpiderLungerEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Per-frame enlargement key, written in addRenderData and read with a 1.0 fallback when
	 * scaling and when sizing bounds.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_lunger_visual_scale", Float.class);
	/**
	 * Null except inside geckoGlowPass, where it sends submitRenderTasks down the glow-mask path.
	 */
	private Identifier geckoGlowMask;

	public SpiderLungerRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderLungerModel());
		this.shadowRadius = 0.0F;
		this.withRenderLayer(new SpiderLungerLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		return !renderState.isInvisible ? RenderTypes.entityCutout(texture) : super.getRenderType(renderState, texture);
	}

	/**
	 * Suppresses the hitbox and tag_name bones and everything under them when they exist, then
	 * applies BonePoseSupport to the remaining snapshots.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		net.lanvirel.client.renderer.BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderLungerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// A preview scale of 1.0 stores 4.2, and a preview scale of 0.5 stores 2.1.
		renderState.addGeckolibData(VISUAL_SCALE, 4.2F * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// With 4.2 stored, width and height scales of 1.0 both become 4.2; an empty state leaves
		// them at 1.0.
		float visualScale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * visualScale, heightScale * visualScale);
	}

	protected float getDeathMaxRotation(GeoRenderState geoRenderState) {
		// Always returns zero for the maximum death rotation, whatever state it is given.
		return 0.0F;
	}

	@Override
	protected boolean affectedByCulling(SpiderLungerEntity entity) {
		// Opts this entity out of the base renderer's view culling, so it is not skipped when its
		// box leaves the view.
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTicks) {
		if (entity instanceof SpiderLungerEntity geckoEntity) {
			var state = createRenderState(geckoEntity, (Void) null);
			getGeoModel().addAdditionalStateData(geckoEntity, null, state);
			var texture = getGeoModel().getTextureResource(state);
			// "default" stands in for a null texture here and, below, for any entity that is not a
			// SpiderLungerEntity.
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(SpiderLungerEntity animatable, float partialTick, float bodyYaw) {
		// Thin delegate so captureDefaultRenderState reads the sampled yaw from the entity; the
		// body yaw passed in is the one already in the state.
		return animatable.ultimateSampleVisualYaw(partialTick, bodyYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderLungerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// The base capture must run first because it fills the body-yaw data and bodyRot that the
		// next lines read and then overwrite.
		super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
		// The GeckoLib body-yaw ticket is preferred, with bodyRot as the fallback when the ticket
		// is absent.
		float visualYaw = ultimateVisualYaw(animatable, partialTick, renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot));
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, visualYaw);
		// Writing the same angle to both fields keeps GeckoLib and vanilla consumers of the body
		// rotation in agreement.
		renderState.bodyRot = visualYaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof SpiderLungerEntity geckoEntity) {
			var state = createRenderState(geckoEntity, (Void) null);
			getGeoModel().addAdditionalStateData(geckoEntity, null, state);
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			// x and z scale by visual scale × scaleWidth × entity scale and y by scaleHeight
			// instead; 4.2 × 1.0 × 1.0 gives 4.2 on every axis.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale * this.scaleWidth * geckoEntity.getScale(), visualScale * this.scaleHeight * geckoEntity.getScale(), visualScale * this.scaleWidth * geckoEntity.getScale());
		}
		return new double[3];
	}

	// Renders with the given glow mask for the duration of the callback, then restores the previous one
	public void geckoGlowPass(Identifier texture, Runnable runnable) {
		// The saved mask lets passes nest, and the finally block restores it even if the callback
		// throws.
		var previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			runnable.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo, OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
		// The glow path wins whenever a mask is set, a render type exists and the model is not the
		// missing-model placeholder.
		if (this.geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType, this.geckoGlowMask, true);
			return;
		}
		var entityType = renderPassInfo.renderState().entityType;
		// The animated mesh is tried only for visible entities of known type, keyed by the
		// registry name; if it declines, cube geometry is next.
		if (entityType != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
			var texture = getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		// The base GeckoLib submission runs only when there is no render type, or when the model
		// is the placeholder and the mesh declined.
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, nodeCollector, renderType);
			return;
		}
		super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
	}
}
