/*
 * Picks the geometry, animation and texture used to draw a summoned tormentor through GeckoLib,
 * preferring per-profile resources when they are baked and falling back otherwise.
 * addAdditionalStateData copies the entity's texture, profile and glow into the render state;
 * getModelResource and getTextureResource read them back through the data tickets, while
 * getAnimationResource reads the profile straight from the entity. Model and animation lookups try
 * the profile's "entity/" path, then its flat path, then the parent's default, then the flat
 * "tormentor" id. Profile ids are built once in static fields by profileIdentifier and chosen by
 * profileResource.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorSummonEntity;
import net.minecraft.resources.Identifier;

/**
 * Uses the "tormentor" model and animations, with the tormentor_t2 and tormentor_t3 profiles; the
 * default texture is tormentorsummon.
 */
public class TormentorSummonModel extends DefaultedEntityGeoModel<TormentorSummonEntity> {
	/**
	 * These tickets carry values from addAdditionalStateData to the methods that only see the
	 * render state.
	 */
	public static final DataTicket<Boolean> DYNAMIC_GLOW_VISIBLE = DataTicket.create("lanvirel_tormentor_summon_glow_visible", Boolean.class);
	public static final DataTicket<Identifier> DYNAMIC_GLOW_TEXTURE = DataTicket.create("lanvirel_tormentor_summon_glow_texture", Identifier.class);
	public static final DataTicket<String> PROFILE = DataTicket.create("lanvirel_tormentor_summon_profile", String.class);
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_tormentor_summon_texture", String.class);
	/**
	 * Last resort for getModelResource; it is returned even when it is not in the baked cache.
	 */
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "tormentor");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "tormentor");

	public TormentorSummonModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "tormentor"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier selected;
		// For profile "tormentor_t2" this first tries lanvirel:entity/tormentor_t2; an unknown
		// profile gives null and falls through to the next check.
		selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", false);
		if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected)) {
			return selected;
		}
		// Flat variant, e.g. lanvirel:tormentor_t2 with no "entity/" folder.
		selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", true);
		if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected)) {
			return selected;
		}
		// The parent's id derived from "tormentor", used only when baked.
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
			return preferred;
		}
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(TormentorSummonEntity animatable) {
		// The profile comes from the entity here, not from the render state as in
		// getModelResource.
		Identifier selected = profileResource(animatable.getModelProfile(), "animation", false);
		if (selected != null && GeckoLibResources.getBakedAnimations().cache().containsKey(selected)) {
			return selected;
		}
		selected = profileResource(animatable.getModelProfile(), "animation", true);
		if (selected != null && GeckoLibResources.getBakedAnimations().cache().containsKey(selected)) {
			return selected;
		}
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) {
			return preferred;
		}
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(TormentorSummonEntity animatable) {
		// Ordered fallback list: preferred first, then ANIM_FLAT. ANIM_FLAT is left out when it
		// equals preferred so it is never listed twice, and the result is empty when neither is
		// baked.
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat) {
			return new Identifier[]{preferred, ANIM_FLAT};
		}
		if (hasPreferred) {
			return new Identifier[]{preferred};
		}
		if (hasFlat) {
			return new Identifier[]{ANIM_FLAT};
		}
		return new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		// Blank, "default" and "default texture" (any case) map to tormentorsummon.
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "tormentorsummon");
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentorsummon";
		// "tormentorsummon" becomes lanvirel:textures/entities/tormentorsummon.png. Namespaced ids pass through
		// unchanged, without ".png" appended.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Example: "textures/glow" becomes lanvirel:textures/glow.png, while "glow.png" becomes
		// lanvirel:textures/entities/glow.png with no second extension.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";
		Identifier resolved = Identifier.tryParse(id);
		// tryParse gives null for an id with characters Minecraft rejects, such as uppercase
		// letters, so such textures fall back to the default.
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/tormentorsummon.png");
	}

	@Override
	public void addAdditionalStateData(TormentorSummonEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		// Only the default texture name is swapped for the profile's texture; any other name is
		// passed through unchanged.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture().equals("tormentorsummon") ? animatable.profileTexture(animatable.getTexture()) : animatable.getTexture());
		renderState.addGeckolibData(PROFILE, animatable.getModelProfile());
		Identifier glow = animatable.getDynamicGlowResource();
		// The flag is always written, but the texture only when non-null, so readers should check
		// the flag before the texture ticket.
		renderState.addGeckolibData(DYNAMIC_GLOW_VISIBLE, glow != null);
		if (glow != null) {
			renderState.addGeckolibData(DYNAMIC_GLOW_TEXTURE, glow);
		}
	}

	/**
	 * Built once at class load; the _0 fields serve tormentor_t2 and the _1 fields serve
	 * tormentor_t3.
	 */
	private static final Identifier PROFILE_MODEL_0 = profileIdentifier("tormentor_t2.geo.json", "model", false);
	private static final Identifier PROFILE_MODEL_FLAT_0 = profileIdentifier("tormentor_t2.geo.json", "model", true);
	private static final Identifier PROFILE_ANIM_0 = profileIdentifier("tormentor_t2.animation.json", "animation", false);
	private static final Identifier PROFILE_ANIM_FLAT_0 = profileIdentifier("tormentor_t2.animation.json", "animation", true);
	private static final Identifier PROFILE_MODEL_1 = profileIdentifier("tormentor_t3.geo.json", "model", false);
	private static final Identifier PROFILE_MODEL_FLAT_1 = profileIdentifier("tormentor_t3.geo.json", "model", true);
	private static final Identifier PROFILE_ANIM_1 = profileIdentifier("tormentor_t3.animation.json", "animation", false);
	private static final Identifier PROFILE_ANIM_FLAT_1 = profileIdentifier("tormentor_t3.animation.json", "animation", true);

	private static Identifier profileResource(String profile, String kind, boolean flat) {
		// A null profile throws NullPointerException here, because switch on a null String does
		// so.
		return switch (profile) {
			case "tormentor_t2" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0) : (flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0);
			case "tormentor_t3" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_1 : PROFILE_MODEL_1) : (flat ? PROFILE_ANIM_FLAT_1 : PROFILE_ANIM_1);
			default -> null;
		};
	}

	private static Identifier profileIdentifier(String raw, String kind, boolean flat) {
		if (raw == null || raw.isBlank())
			return null;
		raw = raw.trim();
		// A namespaced value is parsed as given, and flat has no effect on it.
		if (raw.contains(":")) {
			return Identifier.tryParse(raw);
		}
		// Removes the extension. With flat true, "tormentor_t2.geo.json" becomes lanvirel:tormentor_t2.
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		String path = (flat ? "" : "entity/") + base;
		return Identifier.tryParse("lanvirel:" + path);
	}

}
