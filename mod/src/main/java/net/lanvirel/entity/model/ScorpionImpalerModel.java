/*
 * Resolves the model, animation and texture ids used to render the scorpion impaler through
 * GeckoLib. Model and animation lookups prefer the id derived by the default base class when the
 * baked cache holds it, and otherwise use the flat "lanvirel:scorpion_impaler" id. The texture is
 * a two-step path: addAdditionalStateData copies the entity's texture string into the render state
 * under TEXTURE, and getTextureResource later reads that string back and turns it into a full
 * texture id. If the string was never stored, the base "scorpion_impaler" texture is used.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpionImpalerEntity;
import net.minecraft.resources.Identifier;

public class ScorpionImpalerModel extends DefaultedEntityGeoModel<ScorpionImpalerEntity> {
    /**
     * Carries the entity's texture name from addAdditionalStateData to getTextureResource through
     * the render state.
     */
    public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_scorpion_impaler_texture", String.class);

    private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "scorpion_impaler");
    private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "scorpion_impaler");

    public ScorpionImpalerModel() {
        super(Identifier.fromNamespaceAndPath("lanvirel", "scorpion_impaler"));
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        Identifier preferred = super.getModelResource(renderState);
        // The default-derived model id is used only when it is present in the baked model cache;
        // otherwise the flat "lanvirel:scorpion_impaler" id is returned.
        if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
            return preferred;
        }
        return MODEL_FLAT;
    }

    @Override
    public Identifier getAnimationResource(ScorpionImpalerEntity animatable) {
        Identifier preferred = super.getAnimationResource(animatable);
        // Uses the same cache-first choice as the model lookup, checked against the baked
        // animations cache.
        if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) {
            return preferred;
        }
        return ANIM_FLAT;
    }

    @Override
    public Identifier[] getAnimationResourceFallbacks(ScorpionImpalerEntity animatable) {
        Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
        Identifier preferred = super.getAnimationResource(animatable);

        boolean hasPreferred = cache.containsKey(preferred);
        // The flat id counts only when it differs from the preferred one, so the same id is never
        // listed twice.
        boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);

        if (hasPreferred && hasFlat) {
            return new Identifier[] { preferred, ANIM_FLAT };
        }
        if (hasPreferred) {
            return new Identifier[] { preferred };
        }
        if (hasFlat) {
            return new Identifier[] { ANIM_FLAT };
        }

        // An empty array is returned when neither id is in the baked cache.
        return new Identifier[0];
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "scorpion_impaler");

        // Null, blank, "default" and "default texture" (in any letter case) all resolve to the
        // base texture.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "scorpion_impaler";
        }

        // Bare names are expanded to a full texture path in the mod namespace
        String id = raw.contains(":")
                ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);

        // Only bare names get ".png" appended; "scorpion_red" becomes
        // "lanvirel:textures/entities/scorpion_red.png", while an id already holding ":" is used
        // unchanged.
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
        }

        // tryParse returns null for an invalid id, such as "Scorpion Red", which has capitals and
        // a space; the base texture path is then used instead.
        Identifier resolved = Identifier.tryParse(id);

        return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/scorpion_impaler.png");
    }

@Override
public void addAdditionalStateData(ScorpionImpalerEntity animatable, Object relatedObject, GeoRenderState renderState) {
    // Bone pose data is stored in the same render state as the texture name.
    BonePoseSupport.capture(animatable, renderState);
    renderState.addGeckolibData(TEXTURE, animatable.getTexture());
}
}
