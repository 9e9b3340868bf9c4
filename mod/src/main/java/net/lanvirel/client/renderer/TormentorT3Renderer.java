/*
 * Draws TormentorT3Entity with GeckoLib and keeps a per-frame visual scale and glow tint on the
 * render state. addRenderData writes VISUAL_SCALE and GLOW_TINT, and scaleModelForRender reads
 * VISUAL_SCALE back when it sizes the model, so the data must be written first. submitRenderTasks
 * tries, in order, the glow mask set by geckoGlowPass, the animated world mesh, cube geometry and
 * then the library default, and stops at the first path that applies. The texture and bounds
 * lookups create a separate render state from the entity passed in.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.TormentorT3Entity;
import net.lanvirel.entity.model.TormentorT3Model;
import net.lanvirel.procedures.TinyTormentorProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class TormentorT3Renderer extends GeoEntityRenderer<TormentorT3Entity, LivingEntityRenderState>
		implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Per-frame scale key; the readers fall back to 1 when the state lacks it.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_tormentor_t_3_visual_scale", Float.class);
	/**
	 * Non-null only while geckoGlowPass runs its action; the previous value comes back afterwards.
	 */
	private Identifier geckoGlowMask;

	public TormentorT3Renderer(EntityRendererProvider.Context context) {
		super(context, new TormentorT3Model());
		// No shadow is drawn beneath the entity.
		this.shadowRadius = 0f;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
		// Alpha is the render color shifted right by 24: the default -1 yields 255 and falls to
		// cutout, while 0x40FFFFFF yields 64 and is drawn translucent. Invisible entities use the
		// library's render type.
		if (!renderState.isInvisible && renderState.getOrDefaultGeckolibData(DataTickets.RENDER_COLOR, -1) >>> 24 < 255)
			return RenderTypes.entityTranslucent(texture);

		if (!renderState.isInvisible)
			return RenderTypes.entityCutout(texture);

		return super.getRenderType(renderState, texture);
	}

	/**
	 * The hitbox and tag_name bones are hidden along with their children before BonePoseSupport
	 * adjusts the remaining bones from the render state.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		snapshots.ifPresent("hitbox", bone -> bone.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", bone -> bone.skipRender(true).skipChildrenRender(true));
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(TormentorT3Entity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		animatable.level();
		double x = animatable.getX();
		double y = animatable.getY();
		double z = animatable.getZ();
		// The procedure value, cast to float, is scaled by the preview factor; for example, 0.25 ×
		// 4 stores 1.0.
		float visualScale = (float) TinyTormentorProcedure.execute();
		renderState.addGeckolibData(VISUAL_SCALE, visualScale * animatable.geckoPreviewScale());
		// The stored tint is always EntityTint.draw, whatever the entity.
		renderState.addGeckolibData(GLOW_TINT, glowArgb(animatable));
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		// Both axes take the same factor, so 2.0 doubles width and height; a missing value keeps
		// the base size.
		float visualScale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1F);
		super.scaleModelForRender(renderPassInfo, widthScale * visualScale, heightScale * visualScale);
	}

	/**
	 * A death rotation of 0 keeps the body upright while it dies.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0F;
	}

	@Override
	public String geckoRendererTexture(Entity entity, float partialTick) {
		// Non-matching entities and a null texture both produce "default".
		if (!(entity instanceof TormentorT3Entity e)) return "default";
		// Extra state data is added before the texture lookup so it can shape the result.
		GeoRenderState s = createRenderState(e, null);
		getGeoModel().addAdditionalStateData(e, null, s);
		Identifier id = getGeoModel().getTextureResource(s);
		return id == null ? "default" : id.toString();
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity entity) {
		// A non-matching entity yields three zeros.
		if (!(entity instanceof TormentorT3Entity e)) return new double[3];
		GeoRenderState s = createRenderState(e, null);
		getGeoModel().addAdditionalStateData(e, null, s);
		BakedGeoModel m = getGeoModel().getBakedModel(getGeoModel().getModelResource(s));
		// Bounds are visual scale × scaleWidth or scaleHeight × entity scale, with depth sharing
		// the width factor; 2 × 1 × 0.5 gives 1.0.
		double scale = s.getOrDefaultGeckolibData(VISUAL_SCALE, 1F).doubleValue();
		return ModelBoundsSupport.scaled(ModelBoundsSupport.model(m), scale * scaleWidth * e.getScale(),
				scale * scaleHeight * e.getScale(), scale * scaleWidth * e.getScale());
	}

	/**
	 * The earlier mask is restored in finally, so an exception or a nested call leaves the field
	 * consistent.
	 */
	public void geckoGlowPass(Identifier texture, Runnable action) {
		Identifier prev = geckoGlowMask;
		try {
			geckoGlowMask = texture;
			action.run();
		} finally {
			geckoGlowMask = prev;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> renderPassInfo, OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
		// A glow pass with a real model submits only the glow-mask geometry.
		if (geckoGlowMask != null && renderType != null && !renderPassInfo.model().isMissingno()) {
			GlowMaskSupport.submit(renderPassInfo, nodeCollector, renderType, geckoGlowMask, true);
			return;
		}

		// The animated mesh is tried for visible entities with a type, using the registry id
		// string; if it reports false, control moves on.
		EntityType<?> type = renderPassInfo.renderState().entityType;
		if (type != null && renderType != null && !renderPassInfo.renderState().isInvisible) {
			Identifier texture = getGeoModel().getTextureResource(renderPassInfo.renderState());
			if (AnimatedWorldMesh.submit(renderPassInfo, nodeCollector, renderType, texture, BuiltInRegistries.ENTITY_TYPE.getKey(type).toString()))
				return;
		}

		// Cube geometry covers the rest; only a null render type or a missingno model falls to the
		// superclass.
		if (renderType != null && !renderPassInfo.model().isMissingno()) {
			CubeGeometrySupport.submit(renderPassInfo, nodeCollector, renderType);
			return;
		}

		super.submitRenderTasks(renderPassInfo, nodeCollector, renderType);
	}

	/**
	 * Combines the entity's tint with EntityTint.draw by multiplication.
	 */
	public static int bodyArgb(TormentorT3Entity entity) {
		return EntityTint.multiply(entity.tintArgb(), EntityTint.draw);
	}

	public static int glowArgb(TormentorT3Entity entity) {
		return EntityTint.draw;
	}

	/**
	 * Key for the glow color written in addRenderData.
	 */
	public static final DataTicket<Integer> GLOW_TINT = DataTicket.create("lanvirel_tormentor_t_3_glow_tint", Integer.class);

	/**
	 * Applies bodyArgb on top of the library's render color by multiplying the two.
	 */
	@Override
	public int getRenderColor(TormentorT3Entity entity, Void renderData, float partialTick) {
		return EntityTint.multiply(super.getRenderColor(entity, renderData, partialTick), bodyArgb(entity));
	}
}
