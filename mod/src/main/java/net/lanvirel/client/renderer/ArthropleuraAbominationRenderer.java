/*
 * Draws the entity with GeckoLib using a cutout render type, and keeps the default type only when
 * the entity is invisible. addRenderData stores a scale of 3 times the entity's preview scale,
 * which scaleModelForRender and the bounds query then apply. Body yaw captured by GeckoLib is
 * replaced with the entity's own sampled visual yaw. The texture and bounds queries build a fresh
 * render state outside any render pass. submitRenderTasks tries, in order, the glow-mask pass, the
 * animated world mesh, cube geometry and GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ArthropleuraAbominationEntity;
import net.lanvirel.entity.model.ArthropleuraAbominationModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public class ArthropleuraAbominationRenderer extends GeoEntityRenderer<ArthropleuraAbominationEntity,LivingEntityRenderState> implements GeckoRendererTextureSource,GeckoRendererBoundsSource {
	/**
	 * Carries the per-frame scale from addRenderData to scaleModelForRender and
	 * geckoRendererDefaultBounds; both readers fall back to 1 when the state lacks it.
	 */
	public static final DataTicket<Float> VISUAL_SCALE=DataTicket.create("lanvirel_arthropleura_abomination_visual_scale", Float.class);

	/**
	 * Set only while geckoGlowPass runs its draw; while it is non-null, submitRenderTasks routes
	 * passes to GlowMaskSupport.
	 */
	private Identifier geckoGlowMask;

	public ArthropleuraAbominationRenderer(EntityRendererProvider.Context context) {
		super(context, new ArthropleuraAbominationModel());
		this.shadowRadius = 0.9F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		return renderState.isInvisible ? super.getRenderType(renderState, texture) : RenderTypes.entityCutout(texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Both marker bones are hidden together with all their children, so they never draw.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(ArthropleuraAbominationEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// With a preview scale of 0.5, for example, the stored scale is 1.5.
		float scale = 3F;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// The stored scale multiplies width and height equally, so it resizes the model uniformly
		// on top of GeckoLib's own factors.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(net.minecraft.world.entity.Entity raw, float partial) {
		if (raw instanceof ArthropleuraAbominationEntity entity) {
			// A standalone state lets the texture be resolved without a render pass; "default"
			// covers a null identifier and any other entity class.
			com.geckolib.renderer.base.GeoRenderState state = createRenderState(entity, (Void) null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(ArthropleuraAbominationEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(ArthropleuraAbominationEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// Uses the yaw GeckoLib stored, or bodyRot when none is stored, as the fallback passed
		// into the entity's sampler.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		// Keep the state's body rotation in sync with the visual yaw.
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		if (raw instanceof ArthropleuraAbominationEntity entity) {
			com.geckolib.renderer.base.GeoRenderState state = createRenderState(entity, (Void) null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			com.geckolib.cache.model.BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1F);
			// Width scale sizes X and Z and height scale sizes Y; for example a scale of 3 with
			// scaleWidth 1 and entity scale 2 gives 6 on X and Z.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		// Entities of other classes report zero bounds.
		return new double[] {0D, 0D, 0D};
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Restoring the previous mask in finally lets passes nest and leaves no mask behind if the
		// draw throws.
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
		// The glow pass takes priority and skips every other path while a mask is set.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// The world mesh is tried only for a visible state with a known entity type; if submit
		// returns false, control falls through to cube geometry.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// Any non-missing model ends here, so super only runs for a null render type or a missing
		// model.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
