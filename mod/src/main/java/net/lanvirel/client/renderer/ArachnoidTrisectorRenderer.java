/*
 * Draws the trisector through GeckoLib at seven times its preview scale, with a per-entity texture
 * saturation and a body yaw sampled from the entity. addRenderData stores the scale and saturation
 * in the render state, where scaleModelForRender and the model read them.
 * captureDefaultRenderState replaces the body yaw after GeckoLib has filled the state. Culling is
 * switched off, and submitRenderTasks chooses between a glow-mask pass, an animated mesh, cube
 * geometry and GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.lanvirel.entity.layer.ArachnoidTrisectorLayer;
import net.lanvirel.entity.model.ArachnoidTrisectorModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class ArachnoidTrisectorRenderer extends GeoEntityRenderer<ArachnoidTrisectorEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key for the size factor; readers fall back to 1 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_arachnoid_trisector_visual_scale", Float.class);
	/**
	 * Non-null only while geckoGlowPass is running its callback.
	 */
	private Identifier geckoGlowMask;

	public ArachnoidTrisectorRenderer(EntityRendererProvider.Context context) {
		super(context, new ArachnoidTrisectorModel());
		this.shadowRadius = 8f;
		this.withRenderLayer(new ArachnoidTrisectorLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities use a cutout type; invisible ones keep GeckoLib's choice.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		} else {
			return super.getRenderType(renderState, texture);
		}
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name bones with their children when the model has them.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}
	@Override
	public void addRenderData(ArachnoidTrisectorEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		float scale = 7.0f;
		// Example: a preview scale of 2 stores 14, applied to both width and height when drawing.
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
		// Saturation goes under a ticket declared by the model, so the model can read it back from
		// this state.
		renderState.addGeckolibData(ArachnoidTrisectorModel.TEXTURE_SATURATION, animatable.textureSaturation());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		// A state without the key draws at GeckoLib's own scale.
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// Returning 0 stops the death animation from tilting the model.
		return 0.0F;
	}

	@Override
	protected boolean affectedByCulling(ArachnoidTrisectorEntity entity) {
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof ArachnoidTrisectorEntity entity) {
			// Builds and fills a fresh state just to ask the model for the texture; other entities
			// or a null texture give "default".
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(ArachnoidTrisectorEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}
	@Override
	public void captureDefaultRenderState(ArachnoidTrisectorEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		// Super runs first because it fills bodyRot and the body-yaw ticket that the lines below
		// override.
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// Prefers the ticket value and falls back to bodyRot if GeckoLib left the ticket unset.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = this.ultimateVisualYaw(entity, partialTick, original);
		// Writing the sampled yaw to both the ticket and bodyRot keeps GeckoLib's and vanilla's
		// readers in agreement.
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
		// While the entity has a facing target, both head-yaw values are zeroed, so only the
		// sampled body yaw sets its orientation.
		if (entity.ultimateFacingTarget() != null) {
			state.yRot = 0.0F;
			state.addGeckolibData(DataTickets.ENTITY_YAW, 0.0F);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ArachnoidTrisectorEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// Falls back to 1 if the fresh state carries no scale.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			// Depth reuses the width factor; for example, a stored 7 with scaleWidth 1 and entity
			// scale 2 gives 14 on x and z.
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
