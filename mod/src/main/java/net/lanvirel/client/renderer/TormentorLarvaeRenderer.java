/*
 * Renders the tormentor larvae through GeckoLib, with a visual scale computed per frame by a
 * procedure rather than a fixed constant. That scale is stored in the render state and read back
 * both to size the model and to size the bounds reported to other client code.
 * captureDefaultRenderState replaces the body yaw with a yaw sampled from the entity. While the
 * entity has a facing target, the same method zeroes the head yaw fields. The renderer casts no
 * shadow and opts out of culling. Submission checks the glow mask set by geckoGlowPass first, then
 * tries an animated mesh, cube geometry and GeckoLib's default in turn.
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

import net.lanvirel.entity.TormentorLarvaeEntity;
import net.lanvirel.entity.model.TormentorLarvaeModel;
import net.lanvirel.procedures.TormentorLarvaeEntityVisualScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class TormentorLarvaeRenderer
		extends
			GeoEntityRenderer<TormentorLarvaeEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state key carrying the procedure-derived scale; readers use 1 when it is missing.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket
			.create("lanvirel_tormentor_larvae_visual_scale", Float.class);
	/**
	 * Glow mask active only during geckoGlowPass.
	 */
	private Identifier geckoGlowMask;
	public TormentorLarvaeRenderer(EntityRendererProvider.Context context) {
		super(context, new TormentorLarvaeModel());
		// A zero radius casts no shadow.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState,
			Identifier texture) {
		// Visible larvae use cutout, and invisible ones fall back to GeckoLib's render type.
		return renderState.isInvisible
				? super.getRenderType(renderState, texture)
				: RenderTypes.entityCutout(texture);
	}

	public void adjustModelBonesForRender(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		// Helper bones hitbox and tag_name are hidden with their children; ifPresent ignores
		// models that lack them.
		snapshots.ifPresent("hitbox", boneSnapshot -> {
			boneSnapshot.skipRender(true).skipChildrenRender(true);
		});
		snapshots.ifPresent("tag_name", boneSnapshot -> {
			boneSnapshot.skipRender(true).skipChildrenRender(true);
		});
		// GeckoLib turns the bone named head from the head rotation in the render state;
		// captureDefaultRenderState zeroes that yaw while a facing target exists.
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots,
				"head");
		// Pose overrides are applied last, after the head rotation.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TormentorLarvaeEntity animatable,
			Void relatedObject, LivingEntityRenderState renderState,
			float partialTick) {
		TormentorLarvaeEntity entity = animatable;
		animatable.level();
		animatable.getX();
		animatable.getY();
		animatable.getZ();
		// The base scale is recomputed every frame from the entity. Example: a procedure result of
		// 2 and a preview scale of 0.5 store 1.
		float baseScale = (float) TormentorLarvaeEntityVisualScaleProcedure
				.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE,
				baseScale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			float widthScale, float heightScale) {
		// The stored scale multiplies GeckoLib's width and height factors; without an entry they
		// are unchanged.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(
				VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale,
				heightScale * scale);
	}

	/**
	 * No death tilt angle comes from this renderer.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0f;
	}

	@Override
	protected boolean affectedByCulling(TormentorLarvaeEntity entity) {
		return false;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float time) {
		// A fresh state with the model's extra data selects the texture; null or a foreign type
		// returns "default".
		if (entity instanceof TormentorLarvaeEntity e) {
			GeoRenderState state = createRenderState(e, null);
			getGeoModel().addAdditionalStateData(e, null, state);
			Identifier resource = getGeoModel().getTextureResource(state);
			return resource == null ? "default" : resource.toString();
		}
		return "default";
	}

	/**
	 * Delegates to the entity, which blends from the body yaw it is given at the given partial
	 * tick.
	 */
	private float ultimateVisualYaw(TormentorLarvaeEntity entity,
			float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(TormentorLarvaeEntity entity,
			Void relatedObject, LivingEntityRenderState state,
			float partialTick) {
		// The super call must run first so that the body yaw ticket and bodyRot exist before they
		// are replaced.
		super.captureDefaultRenderState(entity, relatedObject, state,
				partialTick);
		// The current body yaw ticket is passed as the base yaw, or bodyRot when the ticket is
		// absent.
		float visualYaw = ultimateVisualYaw(entity, partialTick,
				state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW,
						state.bodyRot));
		// Writing both the ticket and bodyRot keeps GeckoLib and the vanilla state agreeing on the
		// sampled yaw.
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, visualYaw);
		state.bodyRot = visualYaw;
		// With a facing target, both head yaw fields become zero, so the model faces along the
		// sampled body yaw alone.
		if (entity.ultimateFacingTarget() != null) {
			state.yRot = 0.0F;
			state.addGeckolibData(DataTickets.ENTITY_YAW, 0.0F);
		}
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		if (entity instanceof TormentorLarvaeEntity e) {
			GeoRenderState state = createRenderState(e, null);
			getGeoModel().addAdditionalStateData(e, null, state);
			BakedGeoModel baked = getGeoModel()
					.getBakedModel(getGeoModel().getModelResource(state));
			// The visual scale is read from the fresh state, or defaults to 1. X and Z use
			// scaleWidth and Y uses scaleHeight, each times the entity scale; e.g. scale 3 with
			// both factors 1 and entity scale 1 gives 3 per axis.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1f)
					.doubleValue();
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(baked),
					scale * scaleWidth * e.getScale(),
					scale * scaleHeight * e.getScale(),
					scale * scaleWidth * e.getScale());
		}
		// Other entities report zero on all three axes.
		return new double[3];
	}

	public void geckoGlowPass(Identifier mask, Runnable pass) {
		// Restoring the previous mask in finally lets passes nest and survives a throwing
		// callback.
		Identifier previous = geckoGlowMask;
		try {
			geckoGlowMask = mask;
			pass.run();
		} finally {
			geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(
			RenderPassInfo<LivingEntityRenderState> renderPassInfo,
			OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
		// An active mask sends the whole submission to GlowMaskSupport when a render type exists
		// and the model is real.
		if (geckoGlowMask != null && renderType != null
				&& !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType,
					geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = renderPassInfo.renderState().entityType;
		if (entityType != null && renderType != null
				&& !renderPassInfo.renderState().isInvisible) {
			Identifier source = getGeoModel()
					.getTextureResource(renderPassInfo.renderState());
			// The mesh path is tried for visible larvae of a known type, keyed by registry name; a
			// false result continues below.
			if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector,
					renderType, source,
					BuiltInRegistries.ENTITY_TYPE.getKey(entityType)
							.toString()))
				return;
		}
		// Cube geometry handles the rest, and GeckoLib's default is left only for a null render
		// type or the missing model.
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, nodeCollector,
					renderType);
			return;
		}
		super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
	}

}
