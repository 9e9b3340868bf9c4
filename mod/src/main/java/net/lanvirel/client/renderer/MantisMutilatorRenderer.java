/*
 * Draws the mantis through GeckoLib and enlarges it by a visual scale that addRenderData stores in
 * the render state and scaleModelForRender reads back. captureDefaultRenderState swaps in a body
 * yaw that the entity samples, and it zeroes the head yaw while the entity has a facing target.
 * submitRenderTasks tries a glow-mask pass, then an animated world mesh, then cube geometry, and
 * only then GeckoLib's own drawing. geckoGlowMask is the one piece of mutable state, and it is set
 * only for the length of geckoGlowPass. The texture and bounds queries build a fresh render state
 * outside a normal frame.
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

import net.lanvirel.entity.MantisMutilatorEntity;
import net.lanvirel.entity.model.MantisMutilatorModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * GeckoLib renderer for the Mantis Mutilator (extends {@link GeoEntityRenderer}).
 */
public class MantisMutilatorRenderer extends GeoEntityRenderer<MantisMutilatorEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Written once per frame by addRenderData and read by scaleModelForRender and
	 * geckoRendererDefaultBounds. Both readers fall back to 1.0 when the ticket is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_mantis_mutilator_visual_scale", Float.class);
	/**
	 * Null except inside geckoGlowPass. While it is non-null, submitRenderTasks takes the glow
	 * path.
	 */
	private Identifier geckoGlowMask;

	public MantisMutilatorRenderer(EntityRendererProvider.Context context) {
		super(context, new MantisMutilatorModel());
		this.shadowRadius = 2.0F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Invisible entities keep the base class's render type. Visible ones use a translucent
		// type, so alpha in the texture is blended.
		if (renderState.isInvisible) {
			return super.getRenderType(renderState, texture);
		}
		return RenderTypes.entityTranslucent(texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// ifPresent makes hiding these helper bones a no-op on models that lack them. Their
		// children are hidden too.
		snapshots.ifPresent("hitbox", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", snapshot -> snapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		// Runs after the head rotation, so it works on the bones as already turned.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(MantisMutilatorEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Base scale 3.1, folded with the entity's preview scale — see VISUAL_SCALE above.
		float scale = 3.1F;
		// Example: a preview scale of 1.0 stores 3.1, and 0.5 stores 1.55.
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// With the 1.0 fallback, the incoming width and height scales pass through unchanged.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// Zero gives no maximum rotation while dying.
		return 0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof MantisMutilatorEntity entity) {
			// A throwaway state filled by the model's own data step, so the texture is resolved as
			// it would be during a render. A null texture or a non-mantis entity yields "default".
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	/** Visual body yaw as sampled by the entity, with the vanilla yaw passed in as its base. */
	private float ultimateVisualYaw(MantisMutilatorEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(MantisMutilatorEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// Starts from GeckoLib's body-yaw data if present, otherwise from vanilla bodyRot.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		// Both the ticket and bodyRot get the sampled yaw, so GeckoLib and vanilla readers see the
		// same value.
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		state.bodyRot = yaw;
		// While a facing target is set, yaw is zeroed in both places.
		if (entity.ultimateFacingTarget() != null) {
			state.yRot = 0;
			state.addGeckolibData(DataTickets.ENTITY_YAW, 0f);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof MantisMutilatorEntity entity) {
			GeoRenderState state = createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(state));
			// The scale comes from the fresh state's data. Width feeds both x and z. Example:
			// visual 3.1, scaleWidth 1 and entity scale 2 give 6.2 on x and z.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			return ModelBoundsSupport.scaled(
					ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		// Anything that is not a mantis gets three zeros.
		return new double[3];
	}

	/** Runs the draw with the given glow mask active, restoring the previous mask afterwards. */
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Keeps the previous mask so nested passes restore it, and finally restores it even if
		// draw throws.
		Identifier before = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			draw.run();
		} finally {
			geckoGlowMask = before;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// The glow path needs a render type and a real model, because a missingno model falls
		// through.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// The mesh path is keyed by the entity type's registry id. When AnimatedWorldMesh.submit
		// returns false, control drops to cube geometry.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString())) {
				return;
			}
		}
		// A null type or a missingno model reaches GeckoLib's default submission.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
