/*
 * Draws the shadow clone through GeckoLib, scaled by a factor taken from the world. addRenderData
 * stores that factor in the render state, scaleModelForRender reads it back when drawing, and
 * geckoRendererDefaultBounds applies it to the baked model's bounds. geckoGlowPass sets a mask
 * field that submitRenderTasks checks first, so glow drawing has to happen inside that method's
 * callback. Without a mask, submission tries an animated mesh, then cube geometry, then GeckoLib's
 * default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.ArachnoidShadowCloneEntity;
import net.lanvirel.entity.layer.ArachnoidShadowCloneLayer;
import net.lanvirel.entity.model.ArachnoidShadowCloneModel;
import net.lanvirel.procedures.ArachnoidShadowScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public class ArachnoidShadowCloneRenderer extends GeoEntityRenderer<ArachnoidShadowCloneEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key for the combined clone scale; readers fall back to 1 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_arachnoid_shadow_clone_visual_scale", Float.class);
	/**
	 * Non-null only while geckoGlowPass is running its callback.
	 */
	private Identifier geckoGlowMask;

	public ArachnoidShadowCloneRenderer(EntityRendererProvider.Context context) {
		super(context, new ArachnoidShadowCloneModel());
		this.shadowRadius = 2f;
		this.withRenderLayer(new ArachnoidShadowCloneLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible clones use a cutout type, so fully transparent texels are discarded; invisible
		// ones keep GeckoLib's choice.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		} else {
			return super.getRenderType(renderState, texture);
		}
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides the hitbox and tag_name bones together with their children, if the model has them;
		// absent bones are ignored.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}
	@Override
	public void addRenderData(ArachnoidShadowCloneEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		final var entity = animatable;
		final var world = animatable.level();
		final double x = animatable.getX();
		final double y = animatable.getY();
		final double z = animatable.getZ();
		// Example: a procedure result of 2 and a preview scale of 1.5 store 3, and
		// scaleModelForRender then triples both width and height.
		float scale = (float) ArachnoidShadowScaleProcedure.execute(world);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A state without the key draws at GeckoLib's own scale.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}
	/**
	 * Returning 0 keeps the model from tipping over while it dies.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof ArachnoidShadowCloneEntity entity) {
			// Builds a fresh state and lets the model fill it before asking for the texture; any
			// other entity, or a null texture, yields "default".
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof ArachnoidShadowCloneEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// Depth reuses the width factor. Example: stored scale 2, scaleWidth 1 and entity
			// scale 1.5 give a factor of 3 on x and z.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		// Any other entity gets zero bounds.
		return new double[3];
	}

	// Runs the draw with the given glow mask active, restoring the previous mask afterwards.
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		Identifier before = this.geckoGlowMask;
		// submitRenderTasks reads the field while draw runs, so only submissions made inside the
		// callback use the mask; saving the old value lets passes nest.
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// The glow path takes precedence over every other path, but it needs a render type and a
		// real model.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		var entityType = pass.renderState().entityType;
		// The entity type's registry key names the mesh; an invisible state or a missing type goes
		// straight to the cube path.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// A false result means no mesh was submitted, so drawing continues below.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Reached only when the type is null or the model is missingno.
		super.submitRenderTasks(pass, tasks, type);
	}

}
