/*
 * Renders the silverfish-spectre entity through GeckoLib with a procedure-driven visual scale and
 * an adjusted body yaw. captureDefaultRenderState replaces the captured body yaw with the yaw
 * sampled from the entity, writing it to both the GeckoLib data ticket and bodyRot. addRenderData
 * puts the scale into the render state for scaleModelForRender to apply. geckoGlowPass and
 * submitRenderTasks share geckoGlowMask to switch a submit into a glow-mask pass.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SilverfishSpectreEntity;
import net.lanvirel.entity.model.SilverfishSpectreModel;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SilverfishSpectreRenderer extends GeoEntityRenderer<SilverfishSpectreEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_silverfish_spectre_visual_scale", Float.class);

	private Identifier geckoGlowMask;

	public SilverfishSpectreRenderer(EntityRendererProvider.Context context) {
		super(context, new SilverfishSpectreModel());
		// A zero radius gives this entity no shadow.
		this.shadowRadius = 0F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones are hidden along with their children when the model has
		// them.
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SilverfishSpectreEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		SilverfishSpectreEntity entity = animatable;
		SilverfishSpectreEntity entityStat = animatable;
		Level world = entity.level();

		double x = entityStat.getX();
		double y = entityStat.getY();
		double z = entityStat.getZ();
		// The scale comes from BloodWormEntityVisualScaleProcedure, narrowed to float and
		// multiplied by the preview scale; e.g. 0.8 and 1.0 store 0.8.
		float scale = (float) BloodWormEntityVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Missing data leaves both scales unchanged; a stored 0.8 turns an incoming 1.0 into 0.8.
		final float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0f;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		if (!(entity instanceof SilverfishSpectreEntity gecko)) {
			return "default";
		}

		// A fresh state with no related object plus the model's extra data lets the model choose
		// the same texture as it would for rendering; non-matching entities and a null texture
		// both give "default".
		GeoRenderState state = this.createRenderState(gecko, null);
		this.getGeoModel().addAdditionalStateData(gecko, null, state);
		Identifier texture = this.getGeoModel().getTextureResource(state);
		return texture == null ? "default" : texture.toString();
	}

	private float ultimateVisualYaw(SilverfishSpectreEntity entity, float partialTick, float vanillaOriginalYaw) {
		// Delegates to the entity, passing the partial tick and the yaw captured so far.
		return entity.ultimateSampleVisualYaw(partialTick, vanillaOriginalYaw);
	}

	@Override
	public void captureDefaultRenderState(SilverfishSpectreEntity entity, Void related, LivingEntityRenderState renderState, float partialTick) {
		// super runs first so the default body yaw exists before it is read and replaced.
		super.captureDefaultRenderState(entity, related, renderState, partialTick);

		// Uses bodyRot when the body-yaw ticket is absent.
		float original = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
		float stabilized = ultimateVisualYaw(entity, partialTick, original);
		// The same value goes into the ticket and into bodyRot, so readers of either see the same
		// yaw.
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, stabilized);
		renderState.bodyRot = stabilized;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (!(entity instanceof SilverfishSpectreEntity gecko)) {
			return new double[] {0.0D, 0.0D, 0.0D};
		}

		GeoRenderState state = this.createRenderState(gecko, null);
		this.getGeoModel().addAdditionalStateData(gecko, null, state);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
		// Defaults to 1 if the fresh state has no visual scale; e.g. 1 with scaleWidth 1 and
		// entity scale 2 gives a width factor of 2, passed as the first and third arguments, with
		// the height factor second.
		double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale * this.scaleWidth * gecko.getScale(), visualScale * this.scaleHeight * gecko.getScale(), visualScale * this.scaleWidth * gecko.getScale());
	}

	public void geckoGlowPass(Identifier texture, Runnable pass) {
		// The finally block restores the outer mask, so nested passes or a pass that throws leave
		// no stale mask behind.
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
		// An active glow mask, a render type and a non-missingno model route the submit to the
		// glow-mask path.
		if (this.geckoGlowMask != null && type != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, collector, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = renderPassInfo.renderState().entityType;
		// The animated world mesh is tried for visible entities, keyed by registry id; a false
		// return continues below.
		if (entityType != null && type != null && !renderPassInfo.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, collector, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// Otherwise cube geometry handles real models, and a null type or a missingno model falls
		// back to GeckoLib.
		if (type != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, collector, type);
			return;
		}
		super.submitRenderTasks(renderPassInfo, collector, type);
	}
}
