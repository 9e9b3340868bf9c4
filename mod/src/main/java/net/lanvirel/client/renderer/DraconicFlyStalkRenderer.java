/*
 * Draws a GeckoLib-animated creature that is enlarged by a visual scale stored in the render
 * state. addRenderData writes that scale, and both scaleModelForRender and the bounds query read
 * it back. Before drawing, the helper bones are hidden and the head and pose rotations are layered
 * on. Submission picks one of four paths: a glow-mask pass, an animated world mesh, cube geometry,
 * or the default GeckoLib path. geckoGlowPass sets the shared glow-mask field around a draw
 * callback.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.lanvirel.entity.layer.DraconicFlyStalkLayer;
import net.lanvirel.entity.model.DraconicFlyStalkModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class DraconicFlyStalkRenderer extends GeoEntityRenderer<DraconicFlyStalkEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key for the combined visual scale. Every reader falls back to 1 when the key is
	 * absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_draconic_fly_stalk_visual_scale", Float.class);
	/**
	 * Non-null only while geckoGlowPass is running its callback. Null means a normal pass.
	 */
	private Identifier geckoGlowMask;

	public DraconicFlyStalkRenderer(EntityRendererProvider.Context context) {
		super(context, new DraconicFlyStalkModel());
		this.shadowRadius = 3f;
		this.withRenderLayer(new DraconicFlyStalkLayer(this));
	}

	/**
	 * Visible entities draw translucent, so texture alpha blends. Invisible ones keep GeckoLib's
	 * own choice.
	 */
	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		return !renderState.isInvisible ? RenderTypes.entityTranslucent(texture) : super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// ifPresent leaves models that lack this bone unaffected. When the bone exists, its
		// children are hidden as well.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));

		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		// Pose data from the render state is applied last, after the head rotation.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	/**
	 * Example: a preview scale of 1 stores 7.5, and a preview scale of 0.2 stores 1.5.
	 */
	@Override
	public void addRenderData(DraconicFlyStalkEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {

		// Whole-model visual scale, applied in scaleModelForRender.
		float scale = 7.5f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {

		// The fallback of 1 draws a state without the key at GeckoLib's size. Width and height get
		// the same factor.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	/**
	 * A zero angle keeps the model from tipping over when it dies.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0f;
	}

	/**
	 * Builds a throwaway render state, lets the model fill in its extra data, then asks the model
	 * for the texture. Another entity type, or a null texture, gives "default".
	 */
	@Override
	public String geckoRendererTexture(Entity raw, float partial) {

		if (!(raw instanceof DraconicFlyStalkEntity entity)) {
			return "default";
		}
		GeoRenderState state = this.createRenderState(entity, null);
		this.getGeoModel().addAdditionalStateData(entity, null, state);
		Identifier id = this.getGeoModel().getTextureResource(state);
		return id == null ? "default" : id.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {

		// Any other entity type gets three zeros.
		if (!(raw instanceof DraconicFlyStalkEntity entity)) {
			return new double[3];
		}
		GeoRenderState state = this.createRenderState(entity, null);
		this.getGeoModel().addAdditionalStateData(entity, null, state);
		var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
		double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f).floatValue();
		// X and Z use the width scale, Y the height scale. For example, a visual scale of 7.5,
		// scaleWidth 1 and entity scale 2 give an X/Z factor of 15.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
	}

	/**
	 * The previous mask is restored in finally. A throwing draw or a nested call therefore leaves
	 * the outer mask in place.
	 */
	public void geckoGlowPass(Identifier texture, Runnable draw) {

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

		// A glow pass with a real model and render type goes entirely to GlowMaskSupport and skips
		// the other paths.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// The mesh is tried only for visible entities that have both an entity type and a render
		// type, keyed by the registry id string. If it returns true, nothing else is submitted.
		if (entityType == null || type == null || pass.renderState().isInvisible || !AnimatedWorldMesh.submit(pass, tasks, type, this.getGeoModel().getTextureResource(pass.renderState()), BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
			// Reached when the mesh path is skipped or declines. Cube geometry is used if the
			// model and type allow it.
			if (type != null && !pass.model().isMissingno()) {
				CubeGeometrySupport.submit(pass, tasks, type);
				return;
			}
			// Reached only with a null render type or a missingno model.
			super.submitRenderTasks(pass, tasks, type);
		}
	}
}
