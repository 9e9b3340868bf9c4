/*
 * Renders the tormentor sphere entity with GeckoLib, without a shadow, using a cutout render type
 * and an extra TormentorSphereLayer attached at construction. Each frame, addRenderData stores
 * TormentorSphereEntityVisualScaleProcedure's result times the preview scale under VISUAL_SCALE,
 * and scaleModelForRender applies it to both axes. The texture and bounds queries each build their
 * own render state so they can answer outside a render pass. geckoGlowMask is set only inside
 * geckoGlowPass, and while it is set submitRenderTasks sends geometry to GlowMaskSupport instead
 * of the mesh, cube or default paths.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TormentorSphereEntity;
import net.lanvirel.entity.layer.TormentorSphereLayer;
import net.lanvirel.entity.model.TormentorSphereModel;
import net.lanvirel.procedures.TormentorSphereEntityVisualScaleProcedure;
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

public class TormentorSphereRenderer extends GeoEntityRenderer<TormentorSphereEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource  {
	/**
	 * Per-frame scale key, separate from the shield's key so the two renderers never read each
	 * other's value.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_tormentor_sphere_visual_scale", Float.class);
	/**
	 * Non-null only during a geckoGlowPass callback.
	 */
	private Identifier geckoGlowMask;
	public TormentorSphereRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorSphereModel());
		this.shadowRadius = 0f;
		// The layer is registered once here and then runs for every render of this entity.
		this.withRenderLayer(new TormentorSphereLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Cutout for every visible sphere; invisible spheres defer to the superclass.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name helper bones, including their child bones. Unlike the
		// shield, no head rotation is applied to this model.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TormentorSphereEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		TormentorSphereEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// Example: a procedure value of 0.5 with a preview scale of 4 stores 2.0 for this frame.
		float scale = (float) TormentorSphereEntityVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// The default of 1.0 leaves the incoming width and height scales unchanged.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof TormentorSphereEntity entity) {
			// Uses a standalone state filled by the model's additional data, separate from the
			// current frame's state.
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			// A null texture id is reported as "default", the same as a non-sphere entity.
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof TormentorSphereEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// The scale is 1 unless the standalone state holds a VISUAL_SCALE value.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			// Depth reuses the width factor, so the X and Z extents scale identically.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Restoring the saved value in finally keeps a throwing draw from leaving the mask set.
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
		// Glow takes priority over every other path, but never for a null type or a missingno
		// model.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// A true result means AnimatedWorldMesh submitted the pass and nothing else runs.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (type != null && !pass.model().isMissingno()) {
			// Handles any remaining pass with a real type and a non-missingno model.
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

}
