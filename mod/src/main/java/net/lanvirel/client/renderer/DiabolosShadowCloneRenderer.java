/*
 * Draws the Diabolos shadow clone through GeckoLib with translucent textures. addRenderData
 * derives a per-frame scale from the level, stores it under VISUAL_SCALE, and scaleModelForRender
 * and geckoRendererDefaultBounds apply it. submitRenderTasks picks one drawing route per pass, and
 * geckoGlowPass briefly sets the mask that selects the glow route.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.lanvirel.entity.layer.DiabolosShadowCloneLayer;
import net.lanvirel.entity.model.DiabolosShadowCloneModel;
import net.lanvirel.procedures.ArachnoidShadowScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DiabolosShadowCloneRenderer extends GeoEntityRenderer<DiabolosShadowCloneEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Written in addRenderData and read with a fallback of 1 by scaleModelForRender and
	 * geckoRendererDefaultBounds.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_diabolos_shadow_clone_visual_scale", Float.class);

	/**
	 * Null outside geckoGlowPass; while set, submitRenderTasks sends drawable passes to
	 * GlowMaskSupport.
	 */
	private Identifier geckoGlowMask;

	public DiabolosShadowCloneRenderer(EntityRendererProvider.Context context) {
		super(context, new DiabolosShadowCloneModel());
		this.shadowRadius = 2f;
		withRenderLayer(new DiabolosShadowCloneLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible clones use the translucent entity type; invisible ones keep the base renderer's
		// choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityTranslucent(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones and their children are hidden, the head bone gets the
		// standard head rotation, then BonePoseSupport poses the snapshots.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(DiabolosShadowCloneEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		DiabolosShadowCloneEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// Only the level is passed, so the scale does not depend on the clone; a level value of 3
		// with preview scale 0.5 stores 1.5.
		float scale = (float) ArachnoidShadowScaleProcedure.execute(world);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Both axes get the same factor; states without the ticket keep their incoming size.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// Zero gives the death rotation no angle to turn the model through.
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(net.minecraft.world.entity.Entity raw, float partial) {
		if (raw instanceof DiabolosShadowCloneEntity entity) {
			// Builds a fresh state with no related object, fills the model's extra data and asks
			// for its texture; a null texture or another entity type yields default.
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity raw) {
		if (raw instanceof DiabolosShadowCloneEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			// The width factor serves x and z: scale 2, scaleWidth 1 and entity scale 1 give 2 on
			// each; other entities get all-zero bounds.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	// Runs the draw with the given glow mask active, then restores the previous mask
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Keeping the prior mask lets passes nest, and finally restores it even if draw throws.
		Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass,
								  OrderedSubmitNodeCollector tasks,
								  RenderType type) {
		// Routes in order: glow mask, AnimatedWorldMesh for visible states with an entity type
		// when it reports success, CubeGeometrySupport, then the base renderer only if type is
		// null or the model is missingno.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null) {
			if (!pass.renderState().isInvisible) {
				Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
				// The entity type's registry key is passed along; false falls through to the next
				// route.
				if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
					return;
			}
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
