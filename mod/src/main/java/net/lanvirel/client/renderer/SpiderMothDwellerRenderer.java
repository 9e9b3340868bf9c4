/*
 * Draws the dweller as a GeckoLib entity and scales it up by a per-frame factor kept in the render
 * state. addRenderData stores that factor, and scaleModelForRender reads it back.
 * captureDefaultRenderState swaps the body yaw for the entity's sampled visual yaw. While a
 * geckoGlowPass callback runs, a glow texture is held in a field that submitRenderTasks checks
 * first, so those passes go to the glow-mask submitter instead of the mesh paths.
 */
package net.lanvirel.client.renderer;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.lanvirel.entity.layer.SpiderMothDwellerLayer;
import net.lanvirel.entity.model.SpiderMothDwellerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderMothDwellerRenderer extends GeoEntityRenderer<SpiderMothDwellerEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Key for the combined scale written by addRenderData; readers fall back to 1.0 when it is
	 * absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_draconic_voidlasher_visual_scale", Float.class);

	/**
	 * Set only while geckoGlowPass is running its callback; null selects the normal submit paths.
	 */
	private Identifier geckoGlowMask;

	public SpiderMothDwellerRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderMothDwellerModel());
		this.shadowRadius = 3f;
		this.withRenderLayer(new SpiderMothDwellerLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		if (!renderState.isInvisible)
			return RenderTypes.entityTranslucent(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hides these bones and their children; ifPresent does nothing when a model lacks them.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SpiderMothDwellerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// With a preview scale of 1 the stored value is 7.5, so a width scale of 1 reaches the
		// superclass as 7.5.
		float BASE_SCALE = 7.5f;
		renderState.addGeckolibData(VISUAL_SCALE, BASE_SCALE * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		// If no scale was stored for this state, the 1.0 default passes the sizes through
		// unchanged.
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0f;
	}

	@Override
	protected boolean affectedByCulling(SpiderMothDwellerEntity entity) {
		// Returning false skips the frustum check, so the entity is drawn even when its bounding
		// box is off screen.
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderMothDwellerEntity entity) {
			// Builds a fresh state from the entity instead of using a frame's state, so this works
			// outside a render; a null texture or another entity type yields "default".
			var state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			var id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(SpiderMothDwellerEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(SpiderMothDwellerEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		// The sampled yaw goes into both the ticket and bodyRot so GeckoLib and vanilla readers
		// see the same angle.
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderMothDwellerEntity entity) {
			var state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			var model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			// Width and depth both use scaleWidth and height uses scaleHeight, each times the
			// stored scale and the entity scale; e.g. stored 1.0, scaleWidth 1, entity scale 2
			// gives 2.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), scale * this.scaleWidth * entity.getScale(), scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// The previous mask is restored in finally, so nested calls unwind in order and a throwing
		// draw cannot leave the mask set.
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
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno())
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
		else {
			EntityType<?> entityType = pass.renderState().entityType;
			if (entityType != null && type != null && !pass.renderState().isInvisible) {
				Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
				// A true result means the mesh path handled the pass, so the cube and default
				// paths are skipped.
				if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
					return;
			}
			if (type != null && !pass.model().isMissingno()) {
				CubeGeometrySupport.submit(pass, tasks, type);
			} else
				super.submitRenderTasks(pass, tasks, type);
		}
	}
}
