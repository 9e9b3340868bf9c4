/*
 * Draws the moontracker moth with GeckoLib at 1.6 times its preview scale: addRenderData stores
 * that factor on the render state, and scaleModelForRender multiplies both axes by it. The
 * captured body yaw is replaced by a yaw sampled from the entity. Texture and bounds queries build
 * a throwaway render state. geckoGlowPass sets a mask field only while its callback runs, and
 * submitRenderTasks checks that field first when choosing how to draw.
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

import net.lanvirel.entity.MothMoontrackerEntity;
import net.lanvirel.entity.model.MothMoontrackerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class MothMoontrackerRenderer extends GeoEntityRenderer<MothMoontrackerEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_moth_moontracker_visual_scale", Float.class);
	/**
	 * Non-null only while a geckoGlowPass callback is running.
	 */
	private Identifier geckoGlowMask;

	public MothMoontrackerRenderer(EntityRendererProvider.Context context) {
		super(context, new MothMoontrackerModel());
		this.shadowRadius = 0.2f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Visible moths use the cutout type; invisible ones keep the base renderer's choice.
		return !renderState.isInvisible ? RenderTypes.entityCutout(texture) : super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones, with their children, are hidden when present; absent
		// bones are skipped.
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		// This runs after the head rotation, so its pose changes apply to an already turned head.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(MothMoontrackerEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Example: a preview scale of 1.0 stores 1.6, and a preview scale of 0.5 stores 0.8.
		float scale = 1.6f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A state without the ticket scales by 1.0, which leaves the requested size unchanged.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	/**
	 * A zero maximum keeps any death tilt scaled by this value at zero.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof MothMoontrackerEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	private float ultimateVisualYaw(MothMoontrackerEntity entity, float partialTick, float vanillaYaw) {
		return entity.ultimateSampleVisualYaw(partialTick, vanillaYaw);
	}

	@Override
	public void captureDefaultRenderState(MothMoontrackerEntity entity, Void related, LivingEntityRenderState state, float partialTick) {
		// Super must run first so that bodyRot and the yaw ticket hold this frame's values before
		// they are read.
		super.captureDefaultRenderState(entity, related, state, partialTick);
		// The ticket value wins, and bodyRot is only the fallback.
		float original = state.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, state.bodyRot);
		float yaw = ultimateVisualYaw(entity, partialTick, original);
		state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
		// Both fields get the same yaw, so readers of either one see the sampled value.
		state.bodyRot = yaw;
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof MothMoontrackerEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		return new double[3];
	}

	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Restoring in finally gives nested passes the outer mask back, and keeps an exception in
		// draw from leaving the mask set.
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
		// During a glow pass with a real model, the model goes only to the glow submission.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> inspectedType = pass.renderState().entityType;
		// This is tried only for visible states with a known type, keyed by that type's registry
		// name. A false return falls through to the cube-geometry check.
		if (inspectedType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(inspectedType).toString())) {
				return;
			}
		}
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Reached only with a null type or a missingno model.
		super.submitRenderTasks(pass, tasks, type);
	}
}
