/*
 * Chooses the geometry, animation and texture for the alate queen entity. addAdditionalStateData
 * copies the entity's texture name, model profile and optional dynamic glow into the render state;
 * getModelResource and getTextureResource later read those values back, while animation lookups
 * read the profile straight from the entity. Model and animation ids fall back from a
 * profile-specific nested id, to its flat form, to the superclass default id, and finally to the
 * flat antgiant id, taking the first one present in GeckoLib's baked caches.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.minecraft.resources.Identifier;

public class AntArsonistAlateQueenModel extends DefaultedEntityGeoModel<AntArsonistAlateQueenEntity> {
    /**
     * Render-state keys filled each frame by addAdditionalStateData; the glow texture key is only
     * set when the visible flag is true.
     */
    public static final DataTicket<Boolean> DYNAMIC_GLOW_VISIBLE = DataTicket.create("lanvirel_ant_arsonist_alate_queen_glow_visible", Boolean.class);
    public static final DataTicket<Identifier> DYNAMIC_GLOW_TEXTURE = DataTicket.create("lanvirel_ant_arsonist_alate_queen_glow_texture", Identifier.class);
    public static final DataTicket<String> PROFILE = DataTicket.create("lanvirel_ant_arsonist_alate_queen_profile", String.class);
    public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_ant_arsonist_alate_queen_texture", String.class);
    private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "antgiant");
    private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "antgiant");

    public AntArsonistAlateQueenModel() {
        super(Identifier.fromNamespaceAndPath("lanvirel", "antgiant"));
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        // A missing profile defaults to "default", which profileResource maps to null, skipping
        // both profile checks.
        Identifier selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", false);
        if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected))
            return selected;
        selected = profileResource(renderState.getOrDefaultGeckolibData(PROFILE, "default"), "model", true);
        if (selected != null && GeckoLibResources.getBakedModels().cache().containsKey(selected))
            return selected;
        Identifier preferred = super.getModelResource(renderState);
        if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
            return preferred;
        // Returned without a cache check as the last resort.
        return MODEL_FLAT;
    }

    @Override
    public Identifier getAnimationResource(AntArsonistAlateQueenEntity animatable) {
        // Reads the profile from the entity rather than the render state, since this method
        // receives the animatable.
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

    @Override
    public Identifier[] getAnimationResourceFallbacks(AntArsonistAlateQueenEntity animatable) {
        Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
        Identifier preferred = super.getAnimationResource(animatable);
        boolean hasPreferred = cache.containsKey(preferred);
        // The flat id is left out when it equals the preferred one, so the array never lists the
        // same id twice; the preferred id, when cached, always comes first.
        boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
        if (hasPreferred && hasFlat)
            return new Identifier[]{preferred, ANIM_FLAT};
        if (hasPreferred)
            return new Identifier[]{preferred};
        // With neither id cached the result is an empty array.
        return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        // Normalises a texture name into a full id; for example "antalate" becomes
        // lanvirel:textures/entities/antalate.png, while "ns:path" is used unchanged.
        String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "antalate");
        // Null, blank, and the words "default" or "default texture" in any letter case all fall
        // back to antalate.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
            raw = "antalate";
        // Example: "textures/misc/foo" becomes lanvirel:textures/misc/foo.png, keeping the given
        // path; namespaced names get no .png suffix.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        if (!raw.contains(":") && !id.endsWith(".png"))
            id = id + ".png";
        Identifier resolved = Identifier.tryParse(id);
        // If the built string is not a valid id, tryParse gives null and the default antalate
        // texture is used.
        return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/antalate.png");
    }

    @Override
    public void addAdditionalStateData(AntArsonistAlateQueenEntity animatable, Object relatedObject, GeoRenderState renderState) {
        BonePoseSupport.capture(animatable, renderState);
        // An entity still on the plain "antalate" texture gets its profile's texture instead, via
        // profileTexture; any other name is passed through.
        renderState.addGeckolibData(TEXTURE, animatable.getTexture().equals("antalate") ? animatable.profileTexture(animatable.getTexture()) : animatable.getTexture());
        renderState.addGeckolibData(PROFILE, animatable.getModelProfile());
        Identifier glow = animatable.getDynamicGlowResource();
        // The visible flag is always written, so readers can test it before reading the glow
        // texture, which is left unset when there is no glow.
        renderState.addGeckolibData(DYNAMIC_GLOW_VISIBLE, glow != null);
        if (glow != null)
            renderState.addGeckolibData(DYNAMIC_GLOW_TEXTURE, glow);
    }

    /**
     * Resolved once at class load; "termite.geo.json" becomes lanvirel:entity/termite, or
     * lanvirel:termite for the flat form.
     */
    private static final Identifier PROFILE_MODEL_0 = profileIdentifier("termite.geo.json", "model", false);
    private static final Identifier PROFILE_MODEL_FLAT_0 = profileIdentifier("termite.geo.json", "model", true);
    private static final Identifier PROFILE_ANIM_0 = profileIdentifier("termite.animation.json", "animation", false);
    private static final Identifier PROFILE_ANIM_FLAT_0 = profileIdentifier("termite.animation.json", "animation", true);

    /**
     * Only the "termite_patreon" profile yields ids; any other profile gives null, and a null
     * profile would make the switch throw NullPointerException.
     */
    private static Identifier profileResource(String profile, String kind, boolean flat) {
        return switch (profile) {
            case "termite_patreon" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0) : (flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0);
            default -> null;
        };
    }

    private static Identifier profileIdentifier(String raw, String kind, boolean flat) {
        if (raw == null || raw.isBlank())
            return null;
        raw = raw.trim();
        // A name already carrying a namespace is parsed as-is, with no entity/ prefix and no
        // suffix stripping.
        if (raw.contains(":"))
            return Identifier.tryParse(raw);
        String base = raw.replace(".geo.json", "").replace(".animation.json", "");
        String path = (flat ? "" : "entity/") + base;
        return Identifier.tryParse("lanvirel:" + path);
    }
}
