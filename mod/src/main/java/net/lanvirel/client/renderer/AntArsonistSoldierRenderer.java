/*
 * Renders the arsonist soldier through GeckoLib. addRenderData stores a scale of 8 times the
 * entity's geckoPreviewScale(), and scaleModelForRender and the bounds query read it back.
 * captureDefaultRenderState replaces the body yaw with the yaw the entity samples for itself. The
 * bone pass hides the helper bones. submitRenderTasks picks the glow-mask path while geckoGlowPass
 * is running, then the animated world mesh, then GeckoLib's own path or the cube-geometry path.
 * The texture and bounds queries each build a separate render state outside the frame's render
 * path.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.lanvirel.entity.layer.AntArsonistSoldierLayer;
import net.lanvirel.entity.model.AntArsonistSoldierModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class AntArsonistSoldierRenderer extends GeoEntityRenderer<AntArsonistSoldierEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Carries the combined visual scale from addRenderData to scaleModelForRender and to the
	 * bounds query.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_ant_arsonist_soldier_visual_scale", Float.class);

	public AntArsonistSoldierRenderer(EntityRendererProvider.Context context) {
		super(context, new AntArsonistSoldierModel());
		this.shadowRadius = 2f;
		withRenderLayer(new AntArsonistSoldierLayer(this));
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible entities always use the cutout type. Invisible ones fall back to GeckoLib's own
		// choice.
		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);
		return super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones are hidden together with their children, so they are never
		// drawn.
		snapshots.ifPresent("hitbox", snapshot -> {
			snapshot.skipRender(true);
			snapshot.skipChildrenRender(true);
		});
		snapshots.ifPresent("tag_name", snapshot -> {
			snapshot.skipRender(true);
			snapshot.skipChildrenRender(true);
		});
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(AntArsonistSoldierEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// A geckoPreviewScale() of 1 stores 8.0, and 0.5 stores 4.0.
		float visual = 8.0F;
		renderState.addGeckolibData(VISUAL_SCALE, visual * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A missing ticket gives a factor of 1, which leaves GeckoLib's scales as they are. A
		// width scale of 1.2 with a factor of 8 becomes 9.6.
		float extra = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1f);
		super.scaleModelForRender(renderPassInfo, widthScale * extra, heightScale * extra);
	}

	/**
	 * Returning zero means the death animation adds no roll to the model.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0f;
	}

	@Override
	public String geckoRendererTexture(net.minecraft.world.entity.Entity entity, float partialTick) {
		if (entity instanceof AntArsonistSoldierEntity arsonist) {
			// addAdditionalStateData fills the fresh state so that getTextureResource can resolve
			// the texture. Other entity classes and a null texture both yield "default".
			GeoRenderState state = this.createRenderState(arsonist, (Void) null);
			this.getGeoModel().addAdditionalStateData(arsonist, null, state);
			Identifier texture = this.getGeoModel().getTextureResource(state);
			return texture == null ? "default" : texture.toString();
		}
		return "default";
	}

	@Override
	public void captureDefaultRenderState(AntArsonistSoldierEntity entity, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		super.captureDefaultRenderState(entity, relatedObject, renderState, partialTick);
		// Reads the yaw GeckoLib stored, or bodyRot if it stored none. The sampled yaw is then
		// written to both the ticket and bodyRot, so GeckoLib and vanilla readers see the same
		// angle.
		float vanilla = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, renderState.bodyRot);
		float visual = ultimateVisualYaw(entity, partialTick, vanilla);
		renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, visual);
		renderState.bodyRot = visual;
	}

	private float ultimateVisualYaw(AntArsonistSoldierEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public double[] geckoRendererDefaultBounds(net.minecraft.world.entity.Entity entity) {
		if (entity instanceof AntArsonistSoldierEntity arsonist) {
			GeoRenderState state = this.createRenderState(arsonist, (Void) null);
			this.getGeoModel().addAdditionalStateData(arsonist, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double visual = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f).doubleValue();
			// Each axis is multiplied by the visual scale, the renderer scale and the entity
			// scale. Width is used for both x and z. A missing ticket counts as 1.
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model), visual * this.scaleWidth * arsonist.getScale(), visual * this.scaleHeight * arsonist.getScale(),
					visual * this.scaleWidth * arsonist.getScale());
		}
		// Entities of any other class get three zero extents.
		return new double[3];
	}

	/**
	 * Non-null only while geckoGlowPass is running its pass.
	 */
	private Identifier geckoGlowMask;

	// Runs the draw with the given glow mask active, restoring the previous one afterwards.
	public void geckoGlowPass(Identifier mask, Runnable pass) {
		// The previous mask is saved so nested passes restore it. The finally block restores it
		// even if the pass throws.
		Identifier before = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			pass.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo, OrderedSubmitNodeCollector renderTasks, RenderType baseRenderType) {
		// While a glow pass is active, the glow mask replaces every other submission path.
		if (geckoGlowMask != null && baseRenderType != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, renderTasks, baseRenderType, geckoGlowMask, true);
			return;
		}
		var entityType = renderPassInfo.renderState().entityType;
		// The animated world mesh is keyed by the entity type's registry id. A true result means
		// it has already submitted the geometry.
		if (entityType != null && baseRenderType != null && !renderPassInfo.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, renderTasks, baseRenderType, texture, net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// With no render type or a missing model, GeckoLib's default submission handles the draw.
		if (baseRenderType == null || renderPassInfo.model().isMissingno()) {
			super.submitRenderTasks(renderPassInfo, renderTasks, baseRenderType);
			return;
		}
		// Otherwise the cube-geometry path submits the model.
		CubeGeometrySupport.submit(renderPassInfo, renderTasks, baseRenderType);
	}
}
