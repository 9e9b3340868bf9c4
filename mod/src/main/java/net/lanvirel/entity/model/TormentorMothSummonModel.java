/*
 * Resolves the GeckoLib model, animation and texture for TormentorMothSummonEntity. Model and
 * animation ids derived by the parent from "spidermothdweller" are checked against GeckoLib's
 * baked caches, and the plain lanvirel:spidermothdweller id is used when they are absent.
 * addAdditionalStateData stores the entity's texture string in the render state, and
 * getTextureResource converts that string to an Identifier, defaulting to tormentmoth.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorMothSummonEntity;
import net.minecraft.resources.Identifier;

public class TormentorMothSummonModel extends DefaultedEntityGeoModel<TormentorMothSummonEntity> {
    /**
     * Render-state key holding the raw texture string that is copied from the entity each frame.
     */
    public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_tormentor_moth_summon_texture", String.class);
    private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");
    private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");

    public TormentorMothSummonModel() {
        super(Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller"));
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        Identifier preferred = super.getModelResource(renderState);
        // Only a baked model id is returned as preferred; anything else falls back to MODEL_FLAT.
        if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) return preferred;
        return MODEL_FLAT;
    }

    @Override
    public Identifier getAnimationResource(TormentorMothSummonEntity animatable) {
        Identifier preferred = super.getAnimationResource(animatable);
        if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) return preferred;
        return ANIM_FLAT;
    }

    @Override
    public Identifier[] getAnimationResourceFallbacks(TormentorMothSummonEntity animatable) {
        Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
        Identifier preferred = super.getAnimationResource(animatable);
        boolean hasPreferred = cache.containsKey(preferred);
        // hasFlat is false when ANIM_FLAT is the preferred id itself, so the fallback list never
        // repeats an entry.
        boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);

        // The order is preferred first, then the flat id. If neither is in the cache, the list is
        // empty.
        if (hasPreferred && hasFlat) return new Identifier[] { preferred, ANIM_FLAT };
        if (hasPreferred) return new Identifier[] { preferred };
        if (hasFlat) return new Identifier[] { ANIM_FLAT };
        return new Identifier[0];
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "tormentmoth");
        // Blank or placeholder values, with case ignored, are treated as no choice and mapped to
        // tormentmoth.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "tormentmoth";
        }

        // An id with a namespace passes through as is; "tormentmoth" becomes
        // "lanvirel:textures/entities/tormentmoth.png".
        String id = raw.contains(":")
                ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // A path already under textures/ keeps that path but still gains ".png", e.g. "textures/x"
        // becomes "lanvirel:textures/x.png".
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";

        Identifier resolved = Identifier.tryParse(id);
        // Reached when tryParse rejects the built id, for example one containing spaces.
        return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/tormentmoth.png");
    }

    @Override
    public void addAdditionalStateData(TormentorMothSummonEntity animatable, Object relatedObject, GeoRenderState renderState) {
        // getTextureResource reads the value stored here; if it is missing, that method falls back
        // to "tormentmoth".
        BonePoseSupport.capture(animatable, renderState);
        renderState.addGeckolibData(TEXTURE, animatable.getTexture());
    }
}
