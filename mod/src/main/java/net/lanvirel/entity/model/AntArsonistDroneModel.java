/*
 * Picks the model, animation and texture for the ant arsonist drone, preferring resources tied to
 * the entity's model profile and falling back to the default antgiant assets.
 * addAdditionalStateData copies the entity's texture, profile and glow resource into the render
 * state as data tickets. getModelResource and getTextureResource read only those tickets, while
 * getAnimationResource reads the profile straight from the entity. Each lookup checks GeckoLib's
 * baked caches, so a resource that is not loaded falls through to the next candidate.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.AntArsonistDroneEntity;
import net.minecraft.resources.Identifier;

/**
 * Uses the "antgiant" model and animations; the default texture is antalate.
 */
public class AntArsonistDroneModel extends DefaultedEntityGeoModel<AntArsonistDroneEntity> {
	/**
	 * Render-state keys filled by addAdditionalStateData; the visible flag is written every time,
	 * the texture ticket only when the entity reports a glow resource.
	 */
	public static final DataTicket<Boolean> DYNAMIC_GLOW_VISIBLE = DataTicket.create("lanvirel_ant_arsonist_drone_glow_visible", Boolean.class);
	public static final DataTicket<Identifier> DYNAMIC_GLOW_TEXTURE = DataTicket.create("lanvirel_ant_arsonist_drone_glow_texture", Identifier.class);
	public static final DataTicket<String> PROFILE = DataTicket.create("lanvirel_ant_arsonist_drone_profile", String.class);
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_ant_arsonist_drone_texture", String.class);
	/**
	 * Last-resort ids, returned without a cache check once every profile and default candidate is
	 * missing.
	 */
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "antgiant");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "antgiant");

	public AntArsonistDroneModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "antgiant"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier selected;
		// The profile's entity/ path is tried first, then its flat path at the namespace root; a
		// profile with no case in profileResource gives null and goes straight to the default.
		selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", false);
		if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected)) {
			return selected;
		}
		selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", true);
		if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected)) {
			return selected;
		}
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
			return preferred;
		}
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(AntArsonistDroneEntity animatable) {
		// Same order as getModelResource, but the profile comes from the entity and the baked
		// animation cache is searched.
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
	public Identifier[] getAnimationResourceFallbacks(AntArsonistDroneEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		// The cached default comes first and the flat id second. The flat id is dropped when it
		// equals the default, so it is never listed twice, and the array is empty when neither is
		// loaded.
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
		// Blank, "default" and "default texture" (any case) map to antalate.
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "antalate");
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "antalate";
		// "antalate" becomes lanvirel:textures/entities/antalate.png. Namespaced ids pass through
		// unchanged, without ".png" appended.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only bare paths get .png, so "textures/foo.png" stays as is while "foo" becomes
		// lanvirel:textures/entities/foo.png.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";
		// tryParse yields null for a string that is not a valid id, such as one with uppercase
		// letters or spaces, and the antalate texture is used then.
		Identifier resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/antalate.png");
	}

	@Override
	public void addAdditionalStateData(AntArsonistDroneEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		// The default name antalate is replaced by what the entity's profileTexture returns for
		// it; any other texture name is passed on unchanged.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture().equals("antalate") ? animatable.profileTexture(animatable.getTexture()) : animatable.getTexture());
		renderState.addGeckolibData(PROFILE, animatable.getModelProfile());
		Identifier glow = animatable.getDynamicGlowResource();
		renderState.addGeckolibData(DYNAMIC_GLOW_VISIBLE, glow != null);
		if (glow != null) {
			renderState.addGeckolibData(DYNAMIC_GLOW_TEXTURE, glow);
		}
	}

	/**
	 * Built once at class load. With the extensions stripped, model and animation ids both come
	 * out as lanvirel:entity/termite or lanvirel:termite, and only the cache searched tells them
	 * apart.
	 */
	private static final Identifier PROFILE_MODEL = profileIdentifier("termite.geo.json", "model", false);
	private static final Identifier PROFILE_MODEL_FLAT = profileIdentifier("termite.geo.json", "model", true);
	private static final Identifier PROFILE_ANIM = profileIdentifier("termite.animation.json", "animation", false);
	private static final Identifier PROFILE_ANIM_FLAT = profileIdentifier("termite.animation.json", "animation", true);

	private static Identifier profileResource(String profile, String kind, boolean flat) {
		// Only one profile name maps to resources; every other profile returns null.
		return switch (profile) {
			case "patreon_reskin" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT : PROFILE_MODEL) : (flat ? PROFILE_ANIM_FLAT : PROFILE_ANIM);
			default -> null;
		};
	}

	private static Identifier profileIdentifier(String raw, String kind, boolean flat) {
		// An id that already has a namespace is parsed as given, with no extension stripping or
		// entity/ prefix.
		if (raw == null || raw.isBlank())
			return null;
		raw = raw.trim();
		if (raw.contains(":")) {
			return Identifier.tryParse(raw);
		}
		// Removes the extension. With flat true, "termite.geo.json" becomes lanvirel:termite.
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		String path = (flat ? "" : "entity/") + base;
		return Identifier.tryParse("lanvirel:" + path);
	}

}
