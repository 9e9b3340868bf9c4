/*
 * Draws the scarab summon through GeckoLib at a fixed 0.4 visual scale, translucent and without a
 * shadow. The scale set in addRenderData feeds both scaleModelForRender and the bounds from
 * geckoRendererDefaultBounds. submitRenderTasks prefers the glow mask while geckoGlowPass runs,
 * then the animated world mesh, then cube geometry, and falls back to GeckoLib's own drawing last.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ScarabSummonEntity;
import net.lanvirel.entity.model.ScarabSummonModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.Entity;

public class ScarabSummonRenderer extends GeoEntityRenderer<ScarabSummonEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * States lacking this value draw at 1.0.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create(
			"lanvirel_scarab_summon_visual_scale", Float.class);
	/**
	 * Holds a texture only while geckoGlowPass is drawing.
	 */
	private net.minecraft.resources.Identifier geckoGlowMask;

	public ScarabSummonRenderer(EntityRendererProvider.Context context) {
		super(context, new ScarabSummonModel());
		this.shadowRadius = 0.0f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, net.minecraft.resources.Identifier texture) {
		// Visible entities use a translucent type, so texture alpha blends, and invisible ones
		// take the inherited choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityTranslucent(texture);
		return super.getRenderType(renderState, texture);
	}

	/**
	 * Skips hitbox and tag_name along with their children, then applies the shared bone poses.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", (snapshot) -> {
			snapshot.skipRender(true).skipChildrenRender(true);
		});
		snapshots.ifPresent("tag_name", (snapshot) -> {
			snapshot.skipRender(true).skipChildrenRender(true);
		});
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(ScarabSummonEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Example: a preview scale of 1.0 stores 0.4, and a preview scale of 2.5 stores 1.0.
		float scale = (float) 0.4;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity animatable, float partialTick) {
		if (animatable instanceof ScarabSummonEntity entity) {
			// The model fills a fresh state so the texture can be looked up outside a frame. Any
			// other entity returns "default".
			var state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			net.minecraft.resources.Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity animatable) {
		if (animatable instanceof ScarabSummonEntity entity) {
			var state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			// Example: scale 0.4, scaleWidth 1.0 and entity scale 1.0 give 0.4 on X and Z. Other
			// entities get zero bounds.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f).doubleValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * scaleWidth * entity.getScale(), scale * scaleHeight * entity.getScale(), scale * scaleWidth * entity.getScale());
		}
		return new double[]{0.0, 0.0, 0.0};
	}

	/**
	 * The finally puts back the previous mask, which keeps nested or failing draws from leaking
	 * it.
	 */
	public void geckoGlowPass(net.minecraft.resources.Identifier texture, Runnable draw) {
		net.minecraft.resources.Identifier before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks,
								  RenderType type) {
		// The glow path needs both a render type and a loaded model.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		net.minecraft.world.entity.EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			net.minecraft.resources.Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			// The entity type key chooses the mesh, and false continues to cube geometry.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Reached only with a null type or a missing model.
		super.submitRenderTasks(pass, tasks, type);
	}
}
