/*
 * Renders the segmented-body entity through GeckoLib. addRenderData stores a visual scale in the
 * render state, and scaleModelForRender multiplies it into both the width and height scales. The
 * texture and bounds lookups offered to other client code each build a fresh render state for the
 * given entity. geckoGlowPass sets the geckoGlowMask field that submitRenderTasks checks first, so
 * a glow submission happens only for submits run inside a pass.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SegmentedBodyEntity;
import net.lanvirel.entity.model.SegmentedBodyModel;
import net.lanvirel.procedures.SegmentedHeadEntityVisualScaleProcedure;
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

public class SegmentedBodyRenderer extends GeoEntityRenderer<SegmentedBodyEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_segmented_body_visual_scale", Float.class);

	/**
	 * Non-null only while geckoGlowPass is running its pass.
	 */
	private Identifier geckoGlowMask;

	public SegmentedBodyRenderer(EntityRendererProvider.Context context) {
		super(context, new SegmentedBodyModel());
		this.shadowRadius = 0.9F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Invisible entities fall back to GeckoLib's default render type instead of cutout.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name helper bones together with their children; ifPresent skips
		// models that lack them.
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		// Head rotation is put on the arthropleura bone before BonePoseSupport applies its poses.
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "arthropleura");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SegmentedBodyEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		SegmentedBodyEntity entity = animatable;
		SegmentedBodyEntity entityStat = animatable;
		Level world = entity.level();

		double x = entityStat.getX();
		double y = entityStat.getY();
		double z = entityStat.getZ();
		// The procedure result is narrowed to float and multiplied by the preview scale, e.g. 1.5
		// times 2.0 stores 3.0.
		float scale = (float) SegmentedHeadEntityVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A stored 3.0 turns incoming scales of 1.0 and 1.2 into 3.0 and 3.6; with no stored value
		// they pass through unchanged.
		final float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0f;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		if (!(entity instanceof SegmentedBodyEntity gecko)) {
			return "default";
		}

		// A fresh state with no related object, filled with the model's extra data, lets the model
		// pick the texture it would use for this entity; other entity types and a null texture
		// both give "default".
		GeoRenderState state = this.createRenderState(gecko, null);
		this.getGeoModel().addAdditionalStateData(gecko, null, state);
		Identifier texture = this.getGeoModel().getTextureResource(state);
		return texture == null ? "default" : texture.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (!(entity instanceof SegmentedBodyEntity gecko)) {
			return new double[] {0.0D, 0.0D, 0.0D};
		}

		GeoRenderState state = this.createRenderState(gecko, null);
		this.getGeoModel().addAdditionalStateData(gecko, null, state);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
		// Falls back to 1 when the fresh state carries no visual scale.
		double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		// The width factor goes first and third, the height factor second; e.g. visual scale 2,
		// scaleWidth 1 and entity scale 1.5 give a width factor of 3.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visualScale * this.scaleWidth * gecko.getScale(), visualScale * this.scaleHeight * gecko.getScale(), visualScale * this.scaleWidth * gecko.getScale());
	}

	public void geckoGlowPass(Identifier texture, Runnable pass) {
		// Restoring in finally hands nested passes back the outer mask and clears this call's mask
		// even if the pass throws.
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
		// A glow pass with a render type and a non-missingno model submits the glow mask in place
		// of the normal geometry.
		if (this.geckoGlowMask != null && type != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, collector, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = renderPassInfo.renderState().entityType;
		// Visible entities try the animated world mesh keyed by the entity type's registry id; a
		// false return falls through.
		if (entityType != null && type != null && !renderPassInfo.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, collector, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// Cube geometry takes the remaining cases with a type and a real model; a null type or a
		// missingno model reaches GeckoLib's default.
		if (type != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, collector, type);
			return;
		}
		super.submitRenderTasks(renderPassInfo, collector, type);
	}
}
