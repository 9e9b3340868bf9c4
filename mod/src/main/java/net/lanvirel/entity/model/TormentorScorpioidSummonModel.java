/*
 * Supplies GeckoLib with the model, animation and texture ids for TormentorScorpioidSummonEntity.
 * For model and animation, the id the parent class derives from "scorpioidbloodluster" is used
 * only when it is present in the baked cache; otherwise the bare lanvirel:scorpioidbloodluster id
 * is returned. The entity's texture string is copied into the render state by
 * addAdditionalStateData and resolved by getTextureResource, which falls back to tormentluster.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.minecraft.resources.Identifier;

public class TormentorScorpioidSummonModel extends DefaultedEntityGeoModel<TormentorScorpioidSummonEntity> {
    /**
     * Carries the entity's texture choice from addAdditionalStateData to getTextureResource.
     */
    public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_tormentor_scorpioid_summon_texture", String.class);
    private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "scorpioidbloodluster");
    private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "scorpioidbloodluster");

    public TormentorScorpioidSummonModel() {
        super(Identifier.fromNamespaceAndPath("lanvirel", "scorpioidbloodluster"));
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        Identifier preferred = super.getModelResource(renderState);
        // The cache lookup keeps a missing baked model from being requested. MODEL_FLAT is
        // returned unchecked.
        if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) return preferred;
        return MODEL_FLAT;
    }

    @Override
    public Identifier getAnimationResource(TormentorScorpioidSummonEntity animatable) {
        Identifier preferred = super.getAnimationResource(animatable);
        if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) return preferred;
        return ANIM_FLAT;
    }

    @Override
    public Identifier[] getAnimationResourceFallbacks(TormentorScorpioidSummonEntity animatable) {
        Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
        Identifier preferred = super.getAnimationResource(animatable);
        boolean hasPreferred = cache.containsKey(preferred);
        // The equality test prevents ANIM_FLAT from appearing both as the preferred id and as the
        // fallback.
        boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);

        // Ids are listed in priority order. An empty array means no animations are baked under
        // either id.
        if (hasPreferred && hasFlat) return new Identifier[] { preferred, ANIM_FLAT };
        if (hasPreferred) return new Identifier[] { preferred };
        if (hasFlat) return new Identifier[] { ANIM_FLAT };
        return new Identifier[0];
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "tormentluster");
        // "DEFAULT", "Default Texture", an empty string and null all resolve to tormentluster.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "tormentluster";
        }

        // A bare name like "red" becomes "lanvirel:textures/entities/red.png"; a namespaced id is
        // kept unchanged and gets no ".png" suffix.
        String id = raw.contains(":")
                ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // "textures/red.png" is left as "lanvirel:textures/red.png", since it already ends with
        // ".png".
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";

        Identifier resolved = Identifier.tryParse(id);
        // If the built id fails to parse, for example because it has uppercase letters, the
        // default tormentluster png is used.
        return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/tormentluster.png");
    }

    @Override
    public void addAdditionalStateData(TormentorScorpioidSummonEntity animatable, Object relatedObject, GeoRenderState renderState) {
        // The texture string stored here is read back by getTextureResource; when nothing has been
        // stored, that method defaults to "tormentluster".
        BonePoseSupport.capture(animatable, renderState);
        renderState.addGeckolibData(TEXTURE, animatable.getTexture());
    }
}
