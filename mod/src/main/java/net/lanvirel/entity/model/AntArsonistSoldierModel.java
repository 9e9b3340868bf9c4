/*
 * Picks the geometry, animation and texture ids used to draw the arsonist soldier, checking
 * GeckoLib's baked caches so that a missing asset falls back to another id. addAdditionalStateData
 * copies the entity's texture, profile and glow id into the render state. getModelResource and
 * getTextureResource then read those values back through the data tickets, while
 * getAnimationResource reads the profile straight from the entity. Model and animation lookups try
 * the profile id in the entity folder, then the flat profile id, then the default id, and finally
 * lanvirel:antgiant.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.minecraft.resources.Identifier;

public class AntArsonistSoldierModel extends DefaultedEntityGeoModel<AntArsonistSoldierEntity> {
	/**
	 * PROFILE and TEXTURE are read back by getModelResource and getTextureResource. The two glow
	 * keys are written in addAdditionalStateData but not read anywhere in this class.
	 */
	public static final DataTicket<Boolean> DYNAMIC_GLOW_VISIBLE = DataTicket.create("lanvirel_ant_arsonist_soldier_glow_visible", Boolean.class);
	public static final DataTicket<Identifier> DYNAMIC_GLOW_TEXTURE = DataTicket.create("lanvirel_ant_arsonist_soldier_glow_texture", Identifier.class);
	public static final DataTicket<String> PROFILE = DataTicket.create("lanvirel_ant_arsonist_soldier_profile", String.class);
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_ant_arsonist_soldier_texture", String.class);
	/**
	 * Final fallbacks, returned even when they are not in the cache, so the model and animation
	 * getters never return null.
	 */
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "antgiant");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "antgiant");

	public AntArsonistSoldierModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "antgiant"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier selected;
		// The profile defaults to "default", which profileResource maps to null, so both profile
		// steps are skipped and the lookup goes on to the default id.
		selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", false);
		if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected)) {
			return selected;
		}
		// The flat variant drops the "entity/" folder, so "termite" resolves to lanvirel:termite
		// rather than lanvirel:entity/termite.
		selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", true);
		if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected)) {
			return selected;
		}
		// Every earlier id is returned only if the baked model cache holds it; only this last step
		// returns the flat id unchecked.
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
			return preferred;
		}
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(AntArsonistSoldierEntity animatable) {
		// Unlike the model lookup, the profile here comes from the entity rather than the render
		// state. The order of attempts is the same.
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
	public Identifier[] getAnimationResourceFallbacks(AntArsonistSoldierEntity animatable) {
		// Profile ids are not part of this list. The default id comes first, then the flat id,
		// each only if it is baked. When the default already equals lanvirel:antgiant, the flat
		// entry is dropped so it is not listed twice. With neither id baked, the array is empty.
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
		// Trace: "Default Texture" matches case-insensitively and is reset to "antsoldier", while
		// "custom/red" becomes lanvirel:textures/entities/custom/red.png.
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "antsoldier");
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "antsoldier";
		// A namespaced value is used as is. A bare name gains the folder and ".png": "antsoldier"
		// becomes lanvirel:textures/entities/antsoldier.png, and "textures/x" becomes
		// lanvirel:textures/x.png.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";
		// tryParse returns null for text an identifier rejects, such as capital letters, and the
		// stock soldier texture is used in its place.
		Identifier resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/antsoldier.png");
	}

	@Override
	public void addAdditionalStateData(AntArsonistSoldierEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		// Only the stock name "antsoldier" is replaced by whatever profileTexture returns for it.
		// Any other texture set on the entity is sent unchanged.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture().equals("antsoldier") ? animatable.profileTexture(animatable.getTexture()) : animatable.getTexture());
		renderState.addGeckolibData(PROFILE, animatable.getModelProfile());
		Identifier glow = animatable.getDynamicGlowResource();
		// The flag is written even when false, but the texture key is added only when a glow id
		// exists, so that key can be absent whenever the flag is false.
		renderState.addGeckolibData(DYNAMIC_GLOW_VISIBLE, glow != null);
		if (glow != null) {
			renderState.addGeckolibData(DYNAMIC_GLOW_TEXTURE, glow);
		}
	}

	/**
	 * These are resolved once when the class loads. Because both extensions are stripped, the
	 * model and animation pairs come out the same: lanvirel:entity/termite and lanvirel:termite.
	 */
	private static final Identifier PROFILE_MODEL = profileIdentifier("termite.geo.json", "model", false);
	private static final Identifier PROFILE_MODEL_FLAT = profileIdentifier("termite.geo.json", "model", true);
	private static final Identifier PROFILE_ANIM = profileIdentifier("termite.animation.json", "animation", false);
	private static final Identifier PROFILE_ANIM_FLAT = profileIdentifier("termite.animation.json", "animation", true);

	/**
	 * Only one profile name maps to ids, and any other name gives null. Any kind other than
	 * "model" selects the animation pair.
	 */
	private static Identifier profileResource(String profile, String kind, boolean flat) {
		return switch (profile) {
			case "patreon_reskin" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT : PROFILE_MODEL) : (flat ? PROFILE_ANIM_FLAT : PROFILE_ANIM);
			default -> null;
		};
	}

	/**
	 * A value containing a colon is parsed as a full id, with no extension stripping and no folder
	 * added. A null or blank value gives null.
	 */
	private static Identifier profileIdentifier(String raw, String kind, boolean flat) {
		if (raw == null || raw.isBlank())
			return null;
		raw = raw.trim();
		if (raw.contains(":")) {
			return Identifier.tryParse(raw);
		}
		// Strips either extension: "termite.animation.json" becomes "termite", and with flat false
		// gives lanvirel:entity/termite.
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		String path = (flat ? "" : "entity/") + base;
		return Identifier.tryParse("lanvirel:" + path);
	}

}
