/*
 * Chooses the GeckoLib model, animation and texture ids used to draw a SpiderFlatEntity.
 * addAdditionalStateData copies the entity's texture, profile and glow id into the render state as
 * data tickets, and getModelResource and getTextureResource later read them back from there, while
 * the animation getters read the profile straight from the entity. Model and animation lookups try
 * five known profiles, first in entity/ form and then in flat form, checking each against
 * GeckoLib's baked caches before falling back to the inherited id and finally lanvirel:spiderflat.
 * The profile ids are built once, in static fields.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderFlatEntity;
import net.minecraft.resources.Identifier;

public class SpiderFlatModel extends DefaultedEntityGeoModel<SpiderFlatEntity> {
	/**
	 * Set to true only when the entity has a glow id; DYNAMIC_GLOW_TEXTURE is left unset
	 * otherwise, so this flag is the one to test first.
	 */
	public static final DataTicket<Boolean> DYNAMIC_GLOW_VISIBLE = DataTicket.create("lanvirel_spider_flat_glow_visible", Boolean.class);
	public static final DataTicket<Identifier> DYNAMIC_GLOW_TEXTURE = DataTicket.create("lanvirel_spider_flat_glow_texture", Identifier.class);
	/**
	 * Read back with "default" when unset, and "default" matches no profile case, so the profile
	 * steps are skipped.
	 */
	public static final DataTicket<String> PROFILE = DataTicket.create("lanvirel_spider_flat_profile", String.class);
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_spider_flat_texture", String.class);
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spiderflat");
	/**
	 * Same id as MODEL_FLAT; both are returned as a last resort without a cache check.
	 */
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spiderflat");

	public SpiderFlatModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "spiderflat"));
	}

	// Tries the profile's entity/ resource, then its flat resource, then the default, and finally the flat spider model.
	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		// The profile comes from the render state, so it only applies after addAdditionalStateData
		// has filled PROFILE for this frame.
		Identifier selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", false);
		if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected))
			return selected;
		selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", true);
		if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected))
			return selected;
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
			return preferred;
		// Returned even when it is not in the baked cache, so the method never yields null.
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(SpiderFlatEntity animatable) {
		// Unlike the model getter, this reads the profile from the entity itself rather than from
		// the render state.
		Identifier selected = profileResource(animatable.getModelProfile(), "animation", false);
		if (selected != null && GeckoLibResources.getBakedAnimations().cache().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "animation", true);
		if (selected != null && GeckoLibResources.getBakedAnimations().cache().containsKey(selected))
			return selected;
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
			return preferred;
		// Returned without a cache check, just like MODEL_FLAT.
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(SpiderFlatEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		// Only the inherited id and ANIM_FLAT are offered as fallbacks; profile animations are not
		// included.
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// When the inherited id already is lanvirel:spiderflat it is not listed twice.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[]{preferred, ANIM_FLAT};
		if (hasPreferred)
			return new Identifier[]{preferred};
		// For example, if only lanvirel:spiderflat is baked and the inherited id differs, the
		// result is {ANIM_FLAT}; if neither is baked it is an empty array.
		return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		// An unset ticket yields "spiderflat". Blank text, or "default" and "default texture" in
		// any letter case, are mapped to that same name.
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "spiderflat");
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "spiderflat";
		// Bare names resolve under lanvirel:textures/entities/ with a .png suffix; namespaced ids are used as-is.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only bare names get .png. For example, "red" becomes lanvirel:textures/entities/red.png
		// and "textures/x" becomes lanvirel:textures/x.png, while "ns:path" is left unchanged.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";
		// tryParse gives null for text that is not a valid id, for example a name with spaces, and
		// the bundled spiderflat texture is used instead.
		Identifier resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/spiderflat.png");
	}

	@Override
	public void addAdditionalStateData(SpiderFlatEntity animatable, Object relatedObject, GeoRenderState renderState) {
		// Runs before the tickets are written, so the bone pose is captured for the same frame.
		BonePoseSupport.capture(animatable, renderState);
		// Only the exact value "spiderflat" is swapped for the profile's texture; any other
		// texture name is passed through unchanged.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture().equals("spiderflat")
				? animatable.profileTexture(animatable.getTexture()) : animatable.getTexture());
		renderState.addGeckolibData(PROFILE, animatable.getModelProfile());
		Identifier glow = animatable.getDynamicGlowResource();
		// Always written, so readers can tell a missing glow apart from an unset ticket.
		renderState.addGeckolibData(DYNAMIC_GLOW_VISIBLE, glow != null);
		if (glow != null)
			renderState.addGeckolibData(DYNAMIC_GLOW_TEXTURE, glow);
	}

	/**
	 * Each numbered group of four belongs to one case in profileResource. The groups are built
	 * once at class load, and the flat and non-flat variants differ only by the entity/ prefix.
	 */
	private static final Identifier PROFILE_MODEL_0 = profileIdentifier("spiderbrood.geo.json", "model", false);
	private static final Identifier PROFILE_MODEL_FLAT_0 = profileIdentifier("spiderbrood.geo.json", "model", true);
	private static final Identifier PROFILE_ANIM_0 = profileIdentifier("spiderbrood.animation.json", "animation", false);
	private static final Identifier PROFILE_ANIM_FLAT_0 = profileIdentifier("spiderbrood.animation.json", "animation", true);
	private static final Identifier PROFILE_MODEL_1 = profileIdentifier("scorpionstriker.geo.json", "model", false);
	private static final Identifier PROFILE_MODEL_FLAT_1 = profileIdentifier("scorpionstriker.geo.json", "model", true);
	private static final Identifier PROFILE_ANIM_1 = profileIdentifier("scorpionstriker.animation.json", "animation", false);
	private static final Identifier PROFILE_ANIM_FLAT_1 = profileIdentifier("scorpionstriker.animation.json", "animation", true);
	private static final Identifier PROFILE_MODEL_2 = profileIdentifier("longlegs.geo.json", "model", false);
	private static final Identifier PROFILE_MODEL_FLAT_2 = profileIdentifier("longlegs.geo.json", "model", true);
	private static final Identifier PROFILE_ANIM_2 = profileIdentifier("longlegs.animation.json", "animation", false);
	private static final Identifier PROFILE_ANIM_FLAT_2 = profileIdentifier("longlegs.animation.json", "animation", true);
	private static final Identifier PROFILE_MODEL_3 = profileIdentifier("waterroach.geo.json", "model", false);
	private static final Identifier PROFILE_MODEL_FLAT_3 = profileIdentifier("waterroach.geo.json", "model", true);
	private static final Identifier PROFILE_ANIM_3 = profileIdentifier("waterroach.animation.json", "animation", false);
	private static final Identifier PROFILE_ANIM_FLAT_3 = profileIdentifier("waterroach.animation.json", "animation", true);
	private static final Identifier PROFILE_MODEL_4 = profileIdentifier("centipedeevictor.geo.json", "model", false);
	private static final Identifier PROFILE_MODEL_FLAT_4 = profileIdentifier("centipedeevictor.geo.json", "model", true);
	private static final Identifier PROFILE_ANIM_4 = profileIdentifier("centipedeevictor.animation.json", "animation", false);
	private static final Identifier PROFILE_ANIM_FLAT_4 = profileIdentifier("centipedeevictor.animation.json", "animation", true);

	/**
	 * Any kind other than "model" selects the animation ids. An unknown profile gives null, which
	 * both callers treat as a missed step and move on to the next one.
	 */
	private static Identifier profileResource(String profile, String kind, boolean flat) {
		return switch (profile) {
    		case "spiderbrood" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0) : (flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0);
    		case "scorpionstriker" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_1 : PROFILE_MODEL_1) : (flat ? PROFILE_ANIM_FLAT_1 : PROFILE_ANIM_1);
    		case "longlegs" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_2 : PROFILE_MODEL_2) : (flat ? PROFILE_ANIM_FLAT_2 : PROFILE_ANIM_2);
    		case "waterroach" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_3 : PROFILE_MODEL_3) : (flat ? PROFILE_ANIM_FLAT_3 : PROFILE_ANIM_3);
    		case "centipedeevictor" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_4 : PROFILE_MODEL_4) : (flat ? PROFILE_ANIM_FLAT_4 : PROFILE_ANIM_4);
    		default -> null;
        };
	}

	/**
	 * Null or blank input gives null.
	 */
	private static Identifier profileIdentifier(String raw, String kind, boolean flat) {
		if (raw == null || raw.isBlank())
			return null;
		raw = raw.trim();
		// Namespaced input is parsed as given. The suffixes are not stripped and flat is ignored,
		// so both variants would resolve to the same id.
		if (raw.contains(":"))
			return Identifier.tryParse(raw);
		// Both suffixes are stripped, so a profile's model and animation share one id:
		// "spiderbrood.geo.json" becomes lanvirel:entity/spiderbrood, or lanvirel:spiderbrood when
		// flat. They are looked up in separate baked caches.
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		// With flat set, the id has no folder, as in lanvirel:spiderbrood; otherwise it sits under
		// entity/.
		String path = flat ? "" : "entity/";
		path += base;
		// tryParse returns null for an invalid path, and the cache checks in the callers skip a
		// null id.
		return Identifier.tryParse("lanvirel:" + path);
	}
}
