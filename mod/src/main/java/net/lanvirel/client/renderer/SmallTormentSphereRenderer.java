/*
 * Renders the small torment sphere entity with a GeckoLib model, sizing it by a per-entity visual
 * scale and choosing among several ways to submit the final draw. addRenderData stores that scale
 * in the render state under VISUAL_SCALE, and scaleModelForRender and geckoRendererDefaultBounds
 * read it back, using 1 when it is absent. geckoGlowPass sets the geckoGlowMask field only while
 * its draw callback runs, and submitRenderTasks checks that field before anything else. The two
 * gecko* query methods build a standalone render state from an entity to report a texture id or
 * scaled model bounds.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SmallTormentSphereEntity;
import net.lanvirel.entity.layer.SmallTormentSphereLayer;
import net.lanvirel.entity.model.SmallTormentSphereModel;
import net.lanvirel.procedures.SmallTormentSphereEntityVisualScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SmallTormentSphereRenderer
		extends
			GeoEntityRenderer<SmallTormentSphereEntity, LivingEntityRenderState>
		implements
			GeckoRendererTextureSource,
			GeckoRendererBoundsSource {
	/**
	 * Carries the combined visual scale from addRenderData to scaleModelForRender and
	 * geckoRendererDefaultBounds.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_small_torment_sphere_visual_scale", Float.class);
	/**
	 * Texture for the glow pass in progress; it is null outside geckoGlowPass, which restores the
	 * earlier value so nested passes unwind in order.
	 */
	private Identifier geckoGlowMask;

	public SmallTormentSphereRenderer(EntityRendererProvider.Context context) {
		super(context, new SmallTormentSphereModel());
		// A zero radius means no ground shadow is drawn under the sphere.
		this.shadowRadius = 0f;
		withRenderLayer(new SmallTormentSphereLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities get the cutout type for the given texture; invisible ones fall back to
		// the parent's choice.
		if (!renderState.isInvisible)
			return net.minecraft.client.renderer.rendertype.RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name bones and all their children before the pose is applied;
		// ifPresent leaves models without these bones untouched.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SmallTormentSphereEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		SmallTormentSphereEntity entity = animatable;
		Level level = entity.level();
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();
		// The procedure's double result is narrowed to float and multiplied by the preview scale;
		// for example 2.0 with a preview scale of 0.5 stores 1.0.
		float scale = (float) SmallTormentSphereEntityVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Falls back to 1 when addRenderData stored nothing; a scale of 2 with incoming width and
		// height 1 passes 2 and 2 to the parent.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	@Override
	public String geckoRendererTexture(net.minecraft.world.entity.Entity raw, float partial) {
		if (!(raw instanceof SmallTormentSphereEntity entity))
			return "default";
		// Builds a standalone render state and lets the model add its extra data before the
		// texture is looked up; a non-matching entity or a null texture gives the string default.
		var state = createRenderState(entity, null);
		getGeoModel().addAdditionalStateData(entity, null, state);
		var id = getGeoModel().getTextureResource(state);
		return id == null ? "default" : id.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		if (!(raw instanceof SmallTormentSphereEntity entity))
			return new double[3];
		var state = createRenderState(entity, null);
		getGeoModel().addAdditionalStateData(entity, null, state);
		// Bakes the model named by the state's model resource so its bounds can be measured.
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
		double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		// Width scale is applied to both x and z and height scale to y, each times the stored
		// visual scale (1 if none) and the entity's own scale; for example visual 0.5, scaleWidth
		// 1, scaleHeight 1 and entity scale 2 give factors 1, 1, 1.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * scaleWidth * entity.getScale(), scale * scaleHeight * entity.getScale(), scale * scaleWidth * entity.getScale());
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = geckoGlowMask;
		// The finally block puts back the earlier mask even if draw throws, so a failed pass
		// cannot leave later draws treated as glow.
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// A glow pass wins first, then the animated world mesh if it accepts the pass, then cube
		// geometry; the parent's submit is reached only when type is null or the model is the
		// missing placeholder.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			// The entity type's registry key is passed as a string with the texture; a false
			// result falls through to the cube path.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
