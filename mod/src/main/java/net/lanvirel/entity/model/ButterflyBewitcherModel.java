/*
 * Picks the geometry, animation and texture resources for the butterfly bewitcher. It prefers the
 * parent class's default paths, and falls back to flat resources at the namespace root when those
 * paths are not in GeckoLib's baked caches. Before rendering, addAdditionalStateData copies bone
 * poses and the entity's texture name into the render state. getTextureResource later reads that
 * name back and turns it into a texture identifier.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ButterflyBewitcherEntity;
import net.minecraft.resources.Identifier;

public class ButterflyBewitcherModel extends DefaultedEntityGeoModel<ButterflyBewitcherEntity> {
    /**
     * Render-state key that carries the entity's texture name from addAdditionalStateData to
     * getTextureResource.
     */
    public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_butterfly_bewitcher_texture", String.class);

    // Flat files live at the namespace root.
    private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "butterfly");
    private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "butterfly");

    public ButterflyBewitcherModel() {
        super(Identifier.fromNamespaceAndPath("lanvirel", "butterfly"));
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        Identifier preferred = super.getModelResource(renderState);

        // Presence in the baked model cache decides the choice; if the default path was never
        // loaded, the flat model is used instead.
        if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
            return preferred;

        return MODEL_FLAT;
    }

    @Override
    public Identifier getAnimationResource(ButterflyBewitcherEntity animatable) {
        Identifier preferred = super.getAnimationResource(animatable);

        if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
            return preferred;

        return ANIM_FLAT;
    }

    @Override
    public Identifier[] getAnimationResourceFallbacks(ButterflyBewitcherEntity animatable) {
        Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
        Identifier preferred = super.getAnimationResource(animatable);

        boolean hasPreferred = cache.containsKey(preferred);
        // Treated as absent when it equals the preferred path, so the same identifier is never
        // listed twice.
        boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);

        if (hasPreferred && hasFlat)
            return new Identifier[] { preferred, ANIM_FLAT };

        if (hasPreferred)
            return new Identifier[] { preferred };

        if (hasFlat)
            return new Identifier[] { ANIM_FLAT };

        // Empty when neither animation set has been loaded.
        return new Identifier[0];
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "butterfly10");

        // Blank names, and "default" or "default texture" in any letter case, all fall back to
        // butterfly10.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
            raw = "butterfly10";

        // A value with a colon is taken as a full identifier and used unchanged; a bare name like
        // "wing" becomes "lanvirel:textures/entities/wing".
        String id = raw.contains(":") ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);

        // Example: "wing" becomes "lanvirel:textures/entities/wing.png", while
        // "textures/misc/a.png" becomes "lanvirel:textures/misc/a.png" with no second suffix.
        if (!raw.contains(":") && !id.endsWith(".png"))
            id = id + ".png";

        Identifier resolved = Identifier.tryParse(id);
        // tryParse yields null when the id contains characters Identifier rejects; in that case
        // the butterfly10 texture is used.
        return resolved != null ? resolved
                : Identifier.tryParse("lanvirel:textures/entities/butterfly10.png");
    }

    @Override
    public void addAdditionalStateData(ButterflyBewitcherEntity animatable, Object relatedObject, GeoRenderState renderState) {
        BonePoseSupport.capture(animatable, renderState);
        // Without this entry, getTextureResource would always get its butterfly10 default.
        renderState.addGeckolibData(TEXTURE, animatable.getTexture());
    }
}
