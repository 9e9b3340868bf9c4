/*
 * Draws the shadow clone with GeckoLib. It uses a translucent render type while the clone is
 * visible and hides the "hitbox" and "tag_name" bones. It stretches the model by a visual scale
 * that addRenderData stores in the render state under VISUAL_SCALE and that scaleModelForRender
 * later reads back. geckoRendererTexture and geckoRendererDefaultBounds answer queries outside a
 * frame by building a fresh render state. Submission tries the glow-mask path, then the animated
 * world mesh, then cube geometry, and only then GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ScorpioidShadowCloneEntity;
import net.lanvirel.entity.model.ScorpioidShadowCloneModel;
import net.lanvirel.procedures.MothShadowCloneEntityVisualScaleProcedure;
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

public class ScorpioidShadowCloneRenderer extends GeoEntityRenderer<ScorpioidShadowCloneEntity, LivingEntityRenderState>
        implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key written by addRenderData and read by scaleModelForRender and
	 * geckoRendererDefaultBounds; the id string keeps it apart from other renderers' tickets.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_scorpioid_shadow_clone_visual_scale", Float.class);
	/**
	 * Set only while geckoGlowPass runs its draw callback; submitRenderTasks takes the glow-mask
	 * branch whenever it is non-null.
	 */
	private Identifier geckoGlowMask;

	public ScorpioidShadowCloneRenderer(EntityRendererProvider.Context context) {
        super(context, new ScorpioidShadowCloneModel());
        this.shadowRadius = 2;
    }

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible clones get the translucent type; invisible ones keep whatever GeckoLib would
		// pick.
		if (!renderState.isInvisible)
			return RenderTypes.entityTranslucent(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hiding children as well keeps helper bones nested under these markers from drawing.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(ScorpioidShadowCloneEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		ScorpioidShadowCloneEntity entity = animatable;
		Level world = animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();

		// The procedure receives only the level, not the clone, and the preview scale multiplies
		// it, e.g. 0.5 × 2 gives a stored 1.0.
		float scale = (float) MothShadowCloneEntityVisualScaleProcedure.execute(world);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Without a stored scale the factor is 1.0 and sizes pass through unchanged; a stored 1.5
		// turns widthScale 1 into 1.5.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	/**
	 * A zero maximum keeps the body from tipping over during the death animation.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partialTicks) {
		if (raw instanceof ScorpioidShadowCloneEntity entity) {
			// A throwaway state filled by the model's own state hook, so the texture lookup sees
			// the same data a frame would; other entity types and a null id both give "default".
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ScorpioidShadowCloneEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			getGeoModel().addAdditionalStateData(entity, null, state);
			var model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			// Falls back to 1.0 when this state holds no scale; the width factor is used for both
			// the x and z extents.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(), scale * this.scaleWidth * entity.getScale());
		}
		// Any other entity type gets zero-sized bounds.
		return new double[3];
	}

	// Temporarily routes rendering through the glow mask texture while draw runs
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// The previous mask is restored in finally, so nested glow passes get the outer mask back
		// even if draw throws.
		Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType renderType) {
		if (this.geckoGlowMask != null && renderType != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, renderType, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && renderType != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			// The entity type's registry id goes in as a string key; a false return falls through
			// to the next path.
			if (AnimatedWorldMesh.submit(pass, tasks, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (renderType != null && !pass.model().isMissingno()) {
			// Only a null render type or a missingno model reaches GeckoLib's own submission
			// below.
			CubeGeometrySupport.submit(pass, tasks, renderType);
			return;
		}
		super.submitRenderTasks(pass, tasks, renderType);
	}
}
