/*
 * Picks the GeckoLib model, animation and texture identifiers for a tamed tarantula at render
 * time, preferring resources that GeckoLib has already baked and stepping down through fallbacks.
 * addAdditionalStateData copies the entity's texture name, model profile and optional glow texture
 * into the render state under the DataTickets. getModelResource and getTextureResource later read
 * those tickets, while getAnimationResource reads the profile straight from the entity. Four named
 * profiles map to precomputed entity/ and flat identifiers. Any other profile falls back to the
 * parent's default identifier, then to the flat spidertarantula one.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TamedTarantulaEntity;
import net.minecraft.resources.Identifier;

public class TamedTarantulaModel extends DefaultedEntityGeoModel<TamedTarantulaEntity> {
	/**
	 * Always written by addAdditionalStateData, while DYNAMIC_GLOW_TEXTURE is written only when
	 * this is true, so a reader should check this ticket before expecting a glow texture.
	 */
	public static final DataTicket<Boolean> DYNAMIC_GLOW_VISIBLE =
		DataTicket.create("lanvirel_tamed_tarantula_glow_visible", Boolean.class);

	public static final DataTicket<Identifier> DYNAMIC_GLOW_TEXTURE =
		DataTicket.create("lanvirel_tamed_tarantula_glow_texture", Identifier.class);
	public static final DataTicket<String> PROFILE =
		DataTicket.create("lanvirel_tamed_tarantula_profile", String.class);
	public static final DataTicket<String> TEXTURE =
		DataTicket.create("lanvirel_tamed_tarantula_texture", String.class);
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidertarantula");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidertarantula");

	public TamedTarantulaModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "spidertarantula"));
	}

	// Tries the profile's entity/ resource, then its flat resource, then the default, then the flat default.
	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		// The profile defaults to "default", which no case in profileResource matches, so a
		// missing ticket gives null and both profile checks are skipped.
		Identifier selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", false);
		if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected))
			return selected;
		selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", true);
		if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected))
			return selected;
		// Each candidate wins only if it is a key in the baked model cache; the flat identifier at
		// the end is returned without any cache check.
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
			return preferred;
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(TamedTarantulaEntity animatable) {
		// Same four-step order as getModelResource, but the profile comes from the entity itself
		// rather than from the render state.
		Identifier selected = profileResource(animatable.getModelProfile(), "animation", false);
		if (selected != null && GeckoLibResources.getBakedAnimations().cache().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "animation", true);
		if (selected != null && GeckoLibResources.getBakedAnimations().cache().containsKey(selected))
			return selected;
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
			return preferred;
		return ANIM_FLAT;
	}

	/**
	 * Lists only the parent's default identifier and the flat one, in that order, keeping each
	 * only if it is in the baked animation cache; profile resources are not included here.
	 */
	@Override
	public Identifier[] getAnimationResourceFallbacks(TamedTarantulaEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// Flat is left out when it equals the preferred identifier, so the array never names the
		// same resource twice; with neither one cached, the result is an empty array.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[] { preferred, ANIM_FLAT };
		if (hasPreferred)
			return new Identifier[] { preferred };
		return hasFlat ? new Identifier[] { ANIM_FLAT } : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		// Values with a namespace pass through untouched, so "lanvirel:foo" gets no textures/ prefix
		// and no .png suffix.
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "tarantula1");
		// A missing ticket, a blank value, or "default" or "default texture" in any letter case
		// all resolve to tarantula1.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tarantula1";
		// For example "tarantula2" becomes lanvirel:textures/entities/tarantula2.png, and
		// "textures/x" becomes lanvirel:textures/x.png.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null for an id with characters Minecraft identifiers reject, such as
		// uppercase letters or spaces, and then the tarantula1 texture is used instead.
		Identifier resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/tarantula1.png");
	}

	@Override
	public void addAdditionalStateData(TamedTarantulaEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		// Only the exact base name "tarantula1" is replaced by the profileTexture result, so a
		// profile can supply its own default look; any other chosen texture passes through
		// unchanged.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture().equals("tarantula1")
			? animatable.profileTexture(animatable.getTexture())
			: animatable.getTexture());
		renderState.addGeckolibData(PROFILE, animatable.getModelProfile());
		Identifier glow = animatable.getDynamicGlowResource();
		// The visibility flag is set on every call, but the texture ticket only when a glow
		// resource exists.
		renderState.addGeckolibData(DYNAMIC_GLOW_VISIBLE, glow != null);
		if (glow != null)
			renderState.addGeckolibData(DYNAMIC_GLOW_TEXTURE, glow);
	}

	/**
	 * Built once when the class loads. Each profile gets an entity/ and a flat identifier for both
	 * model and animation, so profileResource only selects among constants.
	 */
	private static final Identifier SPIDERWANDER_MODEL = profileIdentifier("spiderwander.geo.json", "model", false);
	private static final Identifier SPIDERWANDER_MODEL_FLAT = profileIdentifier("spiderwander.geo.json", "model", true);
	private static final Identifier SPIDERWANDER_ANIM = profileIdentifier("spiderwander.animation.json", "animation", false);
	private static final Identifier SPIDERWANDER_ANIM_FLAT = profileIdentifier("spiderwander.animation.json", "animation", true);
	private static final Identifier SPIDER_AMBUSHER_MODEL = profileIdentifier("spider_ambusher.geo.json", "model", false);
	private static final Identifier SPIDER_AMBUSHER_MODEL_FLAT = profileIdentifier("spider_ambusher.geo.json", "model", true);
	private static final Identifier SPIDER_AMBUSHER_ANIM = profileIdentifier("spider_ambusher.animation.json", "animation", false);
	private static final Identifier SPIDER_AMBUSHER_ANIM_FLAT = profileIdentifier("spider_ambusher.animation.json", "animation", true);
	private static final Identifier SPIDERWIDOW_MODEL = profileIdentifier("spiderwidow.geo.json", "model", false);
	private static final Identifier SPIDERWIDOW_MODEL_FLAT = profileIdentifier("spiderwidow.geo.json", "model", true);
	private static final Identifier SPIDERWIDOW_ANIM = profileIdentifier("spiderwidow.animation.json", "animation", false);
	private static final Identifier SPIDERWIDOW_ANIM_FLAT = profileIdentifier("spiderwidow.animation.json", "animation", true);
	private static final Identifier SPIDER_RECLUSE_MODEL = profileIdentifier("spider_recluse.geo.json", "model", false);
	private static final Identifier SPIDER_RECLUSE_MODEL_FLAT = profileIdentifier("spider_recluse.geo.json", "model", true);
	private static final Identifier SPIDER_RECLUSE_ANIM = profileIdentifier("spider_recluse.animation.json", "animation", false);
	private static final Identifier SPIDER_RECLUSE_ANIM_FLAT = profileIdentifier("spider_recluse.animation.json", "animation", true);

	// Returns null for unknown profiles so callers fall back to the default resources.
	private static Identifier profileResource(String profile, String kind, boolean flat) {
		return switch (profile) {
			// Inside each case, kind "model" picks a model constant and any other kind picks an
			// animation constant, with flat choosing between the two variants.
			case "spiderwander" -> kind.equals("model")
				? flat ? SPIDERWANDER_MODEL_FLAT : SPIDERWANDER_MODEL
				: flat ? SPIDERWANDER_ANIM_FLAT : SPIDERWANDER_ANIM;
			case "spider_ambusher" -> kind.equals("model")
				? flat ? SPIDER_AMBUSHER_MODEL_FLAT : SPIDER_AMBUSHER_MODEL
				: flat ? SPIDER_AMBUSHER_ANIM_FLAT : SPIDER_AMBUSHER_ANIM;
			case "spiderwidow" -> kind.equals("model")
				? flat ? SPIDERWIDOW_MODEL_FLAT : SPIDERWIDOW_MODEL
				: flat ? SPIDERWIDOW_ANIM_FLAT : SPIDERWIDOW_ANIM;
			case "spider_recluse" -> kind.equals("model")
				? flat ? SPIDER_RECLUSE_MODEL_FLAT : SPIDER_RECLUSE_MODEL
				: flat ? SPIDER_RECLUSE_ANIM_FLAT : SPIDER_RECLUSE_ANIM;
			default -> null;
		};
	}

	private static Identifier profileIdentifier(String raw, String kind, boolean flat) {
		// Null or blank input yields null, which a caller of profileResource treats like an
		// unknown profile.
		if (raw == null || raw.isBlank())
			return null;
		raw = raw.trim();
		// A namespaced value is parsed as given, with no suffix stripping and no entity/ prefix,
		// whether flat is set or not.
		if (raw.contains(":"))
			return Identifier.tryParse(raw);
		// Strips the file suffixes, so "spiderwander.geo.json" gives lanvirel:entity/spiderwander,
		// or lanvirel:spiderwander when flat.
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		String path = flat ? base : "entity/" + base;
		return Identifier.tryParse("lanvirel:" + path);
	}
}
