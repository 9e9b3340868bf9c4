/*
 * Renders the spider moth with GeckoLib, taking its base scale from a procedure run against the
 * entity's world and position each frame. That scale is stored in the render state for
 * scaleModelForRender and the bounds query. captureDefaultRenderState replaces the body yaw with
 * the entity's sampled visual yaw. While the entity has a facing target, it also zeroes the head
 * yaw. geckoGlowPass sets a glow texture that submitRenderTasks checks before the mesh, cube and
 * default paths.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderMothEntity;
import net.lanvirel.entity.layer.SpiderMothLayer;
import net.lanvirel.entity.model.SpiderMothModel;
import net.lanvirel.procedures.SpiderMothDwellerEntityVisualScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderMothRenderer extends GeoEntityRenderer<SpiderMothEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Stores this renderer's per-frame scale, read with a 1.0 fallback.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_spider_moth_visual_scale", Float.class);

	private Identifier geckoGlowMask;

	public SpiderMothRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderMothModel());
		this.shadowRadius = 3f;
		this.withRenderLayer(new SpiderMothLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Cutout rendering for visible moths; invisibility defers to super.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderMothEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		var entity = animatable;
		var world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// The procedure's double result is narrowed to float and then multiplied by the preview
		// scale, so a result of 3 with preview 1 stores 3.
		float BASE_SCALE = (float) SpiderMothDwellerEntityVisualScaleProcedure.execute(world, x, y, z, entity);
		renderState.addGeckolibData(VISUAL_SCALE, BASE_SCALE * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		// Absent data leaves the incoming sizes unchanged through the 1.0 default.
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0f;
	}

	@Override
	protected boolean affectedByCulling(SpiderMothEntity entity) {
		// Frustum culling is disabled, so the moth is drawn even when its box is out of view.
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderMothEntity entity) {
			var state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			var id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(SpiderMothEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderMothEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// Super fills the state first; the ticket value wins over bodyRot when present.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
		// With a facing target, yRot and the ENTITY_YAW ticket are both set to zero, so the head
		// rotation adds no yaw and the body yaw alone orients the model.
		if (entity.ultimateFacingTarget() != null) {
			state.yRot = 0.0F;
			state.addGeckolibData(DataTickets.ENTITY_YAW, 0.0F);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderMothEntity entity) {
			var state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			// Bounds multiply the model's size by stored scale, scaleWidth or scaleHeight, and the
			// entity scale; the first and third values share the width factor.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Restoring in finally returns the mask to its prior value even if the draw throws.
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
		// The glow submitter runs alone when a mask is active.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno())
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
		else {
			EntityType<?> entityType = pass.renderState().entityType;
			if (entityType != null && type != null && !pass.renderState().isInvisible) {
				Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
				// Returning early on success keeps a pass from being submitted twice.
				if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
					return;
			}
			// Cube geometry covers real models; missingno or a null type falls back to super.
			if (type != null && !pass.model().isMissingno()) {
				CubeGeometrySupport.submit(pass, tasks, type);
			} else
				super.submitRenderTasks(pass, tasks, type);
		}
	}
}
