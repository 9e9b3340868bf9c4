/*
 * Chooses GeckoLib model, animation and texture ids for ArachnoidTrisectorEntity and carries
 * per-render data from the entity to the renderer. Each render, addAdditionalStateData stores bone
 * poses, the texture name, a glow flag and, when present, a glow texture. getTextureResource reads
 * the name back; the glow keys are not read within this class. Model and animation ids prefer what
 * the defaulted base class builds from "arachnoid_trisector", and fall back to the flat ids when
 * those are not baked.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ArachnoidTrisectorEntity;
import net.minecraft.resources.Identifier;

public class ArachnoidTrisectorModel extends DefaultedEntityGeoModel<ArachnoidTrisectorEntity> {
	/**
	 * Key for the texture name passed from addAdditionalStateData to getTextureResource.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_arachnoid_trisector_texture", String.class);
	/**
	 * Written on every render, and true exactly when the entity reported a glow texture.
	 */
	public static final DataTicket<Boolean> DYNAMIC_GLOW_VISIBLE = DataTicket.create("lanvirel_arachnoid_trisector_glow_visible", Boolean.class);
	/**
	 * Written only when a glow texture exists, so it is not set in renders where
	 * DYNAMIC_GLOW_VISIBLE is false.
	 */
	public static final DataTicket<Identifier> DYNAMIC_GLOW_TEXTURE = DataTicket.create("lanvirel_arachnoid_trisector_glow_texture", Identifier.class);
	public static final DataTicket<Float> TEXTURE_SATURATION = DataTicket.create("lanvirel_arachnoid_trisector_texture_saturation", Float.class);

	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "arachnoid_trisector");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "arachnoid_trisector");

	public ArachnoidTrisectorModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "arachnoid_trisector"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		// The default-derived id is used only when it is baked; otherwise the flat id.
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
			return preferred;
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(ArachnoidTrisectorEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
			return preferred;
		// The flat id is returned even if it is not baked.
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(ArachnoidTrisectorEntity animatable) {
		// Example: both ids baked and distinct gives {preferred, ANIM_FLAT}, and neither baked
		// gives an empty array, never null.
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// The flat id is left out when it equals the preferred one, so no id is listed twice.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[]{preferred, ANIM_FLAT};
		if (hasPreferred)
			return new Identifier[]{preferred};
		return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		// The default applies only when nothing was stored under TEXTURE.
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "arachnoid_trisector");
		// Blank, "default" and "default texture" (any case) map to the base texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "arachnoid_trisector";
		// A value with a colon is used unchanged; a bare name becomes
		// lanvirel:textures/entities/<name>.png.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Example: "glow2" becomes "lanvirel:textures/entities/glow2.png", while "minecraft:x"
		// passes through unchanged.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// An invalid id parses to null and falls back to the base texture.
		Identifier resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/arachnoid_trisector.png");
	}

	@Override
	public void addAdditionalStateData(ArachnoidTrisectorEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
		Identifier glow = animatable.getDynamicGlowResource();
		renderState.addGeckolibData(DYNAMIC_GLOW_VISIBLE, glow != null);
		if (glow != null)
			renderState.addGeckolibData(DYNAMIC_GLOW_TEXTURE, glow);
	}
}
