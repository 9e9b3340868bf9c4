/*
 * Draws the swarm summon entity through GeckoLib. It is translucent unless invisible, and it hides
 * the "hitbox" and "tag_name" bones. It is scaled by a visual scale: addRenderData stores 0.9
 * times the entity's preview scale under VISUAL_SCALE, and scaleModelForRender reads it back. The
 * same model also answers texture-name and default-bounds queries, each through a freshly built
 * render state. At submit time, a glow mask set by geckoGlowPass takes priority, then the animated
 * world mesh, then cube geometry, and only then GeckoLib's own submission.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.SwarmSummonEntity;
import net.lanvirel.entity.model.SwarmSummonModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SwarmSummonRenderer extends GeoEntityRenderer<SwarmSummonEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	public SwarmSummonRenderer(EntityRendererProvider.Context context) {
		super(context, new SwarmSummonModel());
		this.shadowRadius = 0.2f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Invisible states keep the parent's render type; visible ones switch to entityTranslucent
		// so the texture's alpha is blended.
		if (renderState.isInvisible)
			return super.getRenderType(renderState, texture);

		return RenderTypes.entityTranslucent(texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// ifPresent ignores bones the model lacks; skipping children too hides everything nested
		// under these bones.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(SwarmSummonEntity animatable, Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		// The base scale multiplies the entity's preview scale, for example a preview scale of 2.0
		// gives 1.8.
		float visualScale = 0.9f;
		renderState.addGeckolibData(VISUAL_SCALE, visualScale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale,
			float heightScale) {
		// If no VISUAL_SCALE was stored, 1.0 leaves the scale unchanged; otherwise 0.9 turns
		// widths of 1.0 into 0.9.
		float visualScale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * visualScale, heightScale * visualScale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// A maximum death rotation of zero means no tilt is applied while dying.
		return 0.0F;
	}

	/**
	 * Render-state key shared by addRenderData, scaleModelForRender and
	 * geckoRendererDefaultBounds.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_swarm_summon_visual_scale",
			Float.class);

	/**
	 * Set only during geckoGlowPass's callback and read by submitRenderTasks to pick the glow
	 * path.
	 */
	private Identifier geckoGlowMask;

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		// Any other entity type gets the literal "default".
		if (!(raw instanceof SwarmSummonEntity entity))
			return "default";
		// A fresh state plus the model's extra state data lets texture lookup see the same inputs
		// as a normal frame.
		GeoRenderState state = this.createRenderState(entity, null);
		this.getGeoModel().addAdditionalStateData(entity, null, state);
		Identifier id = this.getGeoModel().getTextureResource(state);
		return id == null ? "default" : id.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		// Entities of another type get three zero extents.
		if (!(raw instanceof SwarmSummonEntity entity))
			return new double[3];
		GeoRenderState state = this.createRenderState(entity, null);
		this.getGeoModel().addAdditionalStateData(entity, null, state);
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
		// Falls back to 1.0 when the fresh state carries no VISUAL_SCALE.
		double visualScale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F).floatValue();
		// Depth reuses the width scale. With visual 0.9, scaleWidth 1 and entity scale 2, both
		// horizontal axes scale by 1.8.
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
				visualScale * this.scaleWidth * entity.getScale(), visualScale * this.scaleHeight * entity.getScale(),
				visualScale * this.scaleWidth * entity.getScale());
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// The previous mask is restored in finally, so a nested pass or a throwing draw leaves the
		// outer value intact.
		Identifier before = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks,
			RenderType type) {
		// The glow path needs a non-null type and a real model.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			// A false return from the world mesh falls through to the later paths.
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Reached when type is null, or when the model is missingno and the world mesh submitted
		// nothing.
		super.submitRenderTasks(pass, tasks, type);
	}
}
