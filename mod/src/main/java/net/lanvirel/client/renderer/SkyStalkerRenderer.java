/*
 * Renders the sky-stalker entity through GeckoLib at a fixed 1.8 visual scale, with an extra
 * SkyStalkerLayer added in the constructor. addRenderData writes that scale, times the preview
 * scale, into the render state, and scaleModelForRender applies it to width and height. Texture
 * and bounds queries build a fresh render state per entity, and geckoGlowPass sets the mask that
 * submitRenderTasks checks first.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SkyStalkerEntity;
import net.lanvirel.entity.layer.SkyStalkerLayer;
import net.lanvirel.entity.model.SkyStalkerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SkyStalkerRenderer extends GeoEntityRenderer<SkyStalkerEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_sky_stalker_visual_scale", Float.class);

	private Identifier geckoGlowMask;

	public SkyStalkerRenderer(EntityRendererProvider.Context context) {
		super(context, new SkyStalkerModel());
		this.shadowRadius = 0.5F;
		withRenderLayer(new SkyStalkerLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Cutout rendering is used for visible entities; invisible ones use GeckoLib's default.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name bones and their children if the model has them.
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SkyStalkerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		float scale = 1.8F;
		// E.g. a preview scale of 1 stores 1.8, and 0.5 stores 0.9.
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A stored 1.8 turns incoming scales of 1.0 into 1.8; absent data leaves them as given.
		final float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		if (!(entity instanceof SkyStalkerEntity gecko)) {
			return "default";
		}

		// A fresh state with no related object plus the model's extra data lets the model pick the
		// texture; other entity types and a null texture give "default".
		GeoRenderState state = this.createRenderState(gecko, null);
		this.getGeoModel().addAdditionalStateData(gecko, null, state);
		Identifier texture = this.getGeoModel().getTextureResource(state);
		return texture == null ? "default" : texture.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (!(entity instanceof SkyStalkerEntity gecko)) {
			return new double[] {0.0D, 0.0D, 0.0D};
		}

		GeoRenderState state = this.createRenderState(gecko, null);
		this.getGeoModel().addAdditionalStateData(gecko, null, state);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
		// Defaults to 1 if the state lacks the ticket; with 1.8, scaleWidth 1 and entity scale 1
		// the width factor is 1.8.
		double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		// The width factor goes to the first and third arguments, the height factor to the second.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale * this.scaleWidth * gecko.getScale(), visualScale * this.scaleHeight * gecko.getScale(), visualScale * this.scaleWidth * gecko.getScale());
	}

	public void geckoGlowPass(Identifier texture, Runnable pass) {
		// Restoring the previous mask in finally keeps nested passes correct and clears the mask
		// after an exception.
		Identifier previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			pass.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo, OrderedSubmitNodeCollector collector, RenderType type) {
		// With a glow mask set, a render type and a real model, the glow submission stands in for
		// all other paths.
		if (this.geckoGlowMask != null && type != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, collector, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = renderPassInfo.renderState().entityType;
		// Visible entities try the animated world mesh by registry id; a false return falls
		// through to cube geometry.
		if (entityType != null && type != null && !renderPassInfo.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, collector, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (type != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, collector, type);
			return;
		}
		// Null types and missingno models end here in GeckoLib's default submission.
		super.submitRenderTasks(renderPassInfo, collector, type);
	}
}
