/*
 * Draws the spider infestor through GeckoLib at 7.5 times the entity's preview scale.
 * addRenderData stores that factor on the render state, and scaleModelForRender and
 * geckoRendererDefaultBounds read it back. Bone adjustment hides the "hitbox" and "tag_name"
 * bones, and captureDefaultRenderState swaps the body yaw for one sampled from the entity. Outside
 * callers can get the model texture id and the scaled model bounds without a render pass.
 * submitRenderTasks tries a glow-mask pass first, which is live only inside geckoGlowPass, then an
 * animated world mesh, then cube geometry, and only then the GeckoLib default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SpiderInfestorEntity;
import net.lanvirel.entity.model.SpiderInfestorModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SpiderInfestorRenderer
	extends GeoEntityRenderer<SpiderInfestorEntity, LivingEntityRenderState>
	implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Holds the per-frame visual scale. Any reader falls back to 1.0 when addRenderData has not
	 * set it.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create(
		"lanvirel_spider_infestor_visual_scale",
		Float.class
	);

	public SpiderInfestorRenderer(EntityRendererProvider.Context context) {
		super(context, new SpiderInfestorModel());
		this.shadowRadius = 3;
	}

	@Override
	public RenderType getRenderType(
		LivingEntityRenderState renderState,
		Identifier texture
	) {
		// Visible entities always get a cutout type; invisible ones keep whatever GeckoLib would
		// pick.
		if (!renderState.isInvisible) {
			return RenderTypes.entityCutout(texture);
		}
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(
		RenderPassInfo<LivingEntityRenderState> renderPassInfo,
		BoneSnapshots snapshots
	) {
		// Each bone is skipped together with its children, so anything parented to these helper
		// bones is hidden as well.
		snapshots.ifPresent("hitbox", bone ->
			bone.skipRender(true).skipChildrenRender(true)
		);
		snapshots.ifPresent("tag_name", bone ->
			bone.skipRender(true).skipChildrenRender(true)
		);
		// Runs after the hiding above, so the shared pose step sees snapshots that are already
		// flagged.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(
		SpiderInfestorEntity animatable,
		Void relatedObject,
		LivingEntityRenderState renderState,
		float partialTick
	) {
		// The factor is 7.5 times the entity's preview scale, so a preview scale of 1.0 stores 7.5
		// and 0.5 stores 3.75.
		float scale = 7.5F;
		renderState.addGeckolibData(
			VISUAL_SCALE,
			scale * animatable.geckoPreviewScale()
		);
	}

	@Override
	public void scaleModelForRender(
		RenderPassInfo<LivingEntityRenderState> renderPassInfo,
		float widthScale,
		float heightScale
	) {
		// Both axes are multiplied by the stored factor: widthScale 1.0 with a ticket of 7.5
		// passes 7.5 to GeckoLib. With no ticket the default 1.0 leaves the base scales as they
		// are.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(
			VISUAL_SCALE,
			1.0F
		);
		super.scaleModelForRender(
			renderPassInfo,
			widthScale * scale,
			heightScale * scale
		);
	}

	/**
	 * Zero caps the death rotation, so a dying body is not turned.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof SpiderInfestorEntity entity) {
			// Builds a throwaway render state only to ask the model which texture it would pick. A
			// null id, or an entity of another type, yields the string "default".
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(
		SpiderInfestorEntity entity,
		float partialTick,
		float vanillaYaw
	) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(
		SpiderInfestorEntity entity,
		Void related,
		LivingEntityRenderState state,
		float partialTick
	) {
		// The parent call runs first so that the body-yaw ticket and bodyRot are filled in before
		// being replaced. Both are then written, so anything reading either value sees the same
		// sampled yaw.
		super.captureDefaultRenderState(entity, related, state, partialTick);
		float original = state.getOrDefaultGeckolibData(
			DataTickets.ENTITY_BODY_YAW,
			state.bodyRot
		);
		float yaw = this.ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof SpiderInfestorEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(
				this.getGeoModel().getModelResource(state)
			);
			// Each axis factor is the visual scale times the renderer scale times the entity
			// scale, with depth reusing the width factor. For example 7.5 × 1.0 × 1.0 gives 7.5 on
			// every axis. Other entities get {0, 0, 0}.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			return ModelBoundsSupport.scaled(
				ModelBoundsSupport.model(model),
				scale * this.scaleWidth * entity.getScale(),
				scale * this.scaleHeight * entity.getScale(),
				scale * this.scaleWidth * entity.getScale()
			);
		}
		return new double[3];
	}

	/**
	 * Non-null only while geckoGlowPass is running its callback.
	 */
	private net.minecraft.resources.Identifier geckoGlowMask;

	public void geckoGlowPass(
		net.minecraft.resources.Identifier texture,
		Runnable draw
	) {
		// The previous mask is restored in finally, so a nested pass or an exception never leaves
		// a stale mask behind.
		net.minecraft.resources.Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(
		RenderPassInfo<LivingEntityRenderState> pass,
		OrderedSubmitNodeCollector tasks,
		RenderType type
	) {
		// The glow path needs a render type and a loaded model, and it replaces every other
		// submission for this pass.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}

		EntityType<?> entityType = pass.renderState().entityType;
		if (
			entityType != null &&
			type != null &&
			!pass.renderState().isInvisible
		) {
			// The world mesh is keyed by the entity type's registry id. When submit returns false,
			// control falls through to the cube path.
			net.minecraft.resources.Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(
				pass,
				tasks,
				type,
				texture,
				net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
					.getKey(entityType)
					.toString()
			)) return;
		}

		// A null type or a missingno model reaches the GeckoLib default.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}

}
