/*
 * Draws the nemesis projectile with GeckoLib, translucent when visible, at 2.3 times its preview
 * scale. addRenderData stores the factor, and scaleModelForRender applies it to both axes. Texture
 * and bounds lookups rebuild a render state from the entity instead of using a frame's state.
 * submitRenderTasks picks, in order, glow-mask drawing, the animated world mesh, cube geometry, or
 * GeckoLib's default.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.NemesisProjectileEntity;
import net.lanvirel.entity.model.NemesisProjectileModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class NemesisProjectileRenderer extends GeoEntityRenderer<NemesisProjectileEntity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Render-state slot for the projectile's size factor, read with a 1.0 default.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_nemesis_projectile_visual_scale", Float.class);
	/**
	 * Holds a glow texture only for the duration of a geckoGlowPass callback.
	 */
	private Identifier geckoGlowMask;

	public NemesisProjectileRenderer(EntityRendererProvider.Context context) {
		super(context, new NemesisProjectileModel());
		this.shadowRadius = 0.1f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// The translucent type lets the texture's alpha blend; invisible projectiles fall back to
		// the base type.
		return !renderState.isInvisible ? RenderTypes.entityTranslucent(texture) : super.getRenderType(renderState, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// The hitbox and tag_name bones, with their children, are hidden when present.
		snapshots.ifPresent("hitbox", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", boneSnapshot -> boneSnapshot.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(NemesisProjectileEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		// Example: a preview scale of 1.0 stores 2.3, and a preview scale of 0.4 stores 0.92.
		float scale = 2.3f;
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// A missing ticket means 1.0, so the projectile keeps the requested size.
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0f);
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	protected float getDeathMaxRotation(GeoRenderState renderState) {
		// With a zero maximum death rotation, any death tilt scaled by this value stays at zero.
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		// Only nemesis projectiles are resolved; anything else, or a null texture id, returns
		// default.
		if (raw instanceof NemesisProjectileEntity entity) {
			GeoRenderState state = this.createRenderState(entity, null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof NemesisProjectileEntity entity) {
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
		// The outer mask comes back in finally even if draw throws, so a failed pass does not
		// leave later submissions on the glow path.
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
		// With a mask set and a real model, glow submission replaces every other path.
		if (geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, geckoGlowMask, true);
			return;
		}
		EntityType<?> inspectedType = pass.renderState().entityType;
		// Needs a visible state with an entity type. The mesh is keyed by the type's registry
		// name, and a false return moves on.
		if (inspectedType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture,
					BuiltInRegistries.ENTITY_TYPE.getKey(inspectedType).toString())) {
				return;
			}
		}
		// Any real model not taken above goes to cube geometry.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		// Reached only with a null type or a missingno model.
		super.submitRenderTasks(pass, tasks, type);
	}
}
