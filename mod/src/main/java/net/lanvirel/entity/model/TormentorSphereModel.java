package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorSphereEntity;
import net.minecraft.resources.Identifier;

/**
 * Geo model for the tormentor sphere. It falls back to the flat lanvirel:sphere model and animation
 * ids when the ids built by the default model are not in the GeckoLib caches.
 */
public class TormentorSphereModel extends DefaultedEntityGeoModel<TormentorSphereEntity> {
    public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_tormentor_sphere_texture", String.class);


private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "sphere");
private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "sphere");

public TormentorSphereModel() { super(Identifier.fromNamespaceAndPath("lanvirel", "sphere")); }
@Override
public Identifier getModelResource(GeoRenderState renderState) {
    // The default id is kept only when GeckoLib has baked it. Otherwise the flat lanvirel:sphere id
    // is used, even if that one is missing too.
    Identifier preferred = super.getModelResource(renderState);
    if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) return preferred;
    return MODEL_FLAT;
}

@Override
public Identifier getAnimationResource(TormentorSphereEntity animatable) {
    Identifier preferred = super.getAnimationResource(animatable);
    if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) return preferred;
    return ANIM_FLAT;
}

@Override
public Identifier[] getAnimationResourceFallbacks(TormentorSphereEntity animatable) {
    Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
    Identifier preferred = super.getAnimationResource(animatable);
    boolean hasPreferred = cache.containsKey(preferred);
    // A flat id equal to the preferred one is left out, so the fallback list never holds the same
    // id twice.
    boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
    if (hasPreferred && hasFlat) return new Identifier[] { preferred, ANIM_FLAT };
    if (hasPreferred) return new Identifier[] { preferred };
    // If neither id is baked, an empty array is returned rather than null.
    return hasFlat ? new Identifier[] { ANIM_FLAT } : new Identifier[0];
}

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "tormentsphere");
        // Blank, "default" or "default texture" in any case all map to the built-in tormentsphere
        // texture.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "tormentsphere";
        // Bare names resolve under lanvirel:textures/entities/ with a .png suffix
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Namespaced ids are left as given. Bare names get .png, so "red" becomes
        // lanvirel:textures/entities/red.png.
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
        Identifier resolved = Identifier.tryParse(id);
        // If the built id does not parse, the packaged tormentsphere texture is used instead of
        // null.
        return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/tormentsphere.png");
    }

    @Override
    public void addAdditionalStateData(TormentorSphereEntity animatable, Object relatedObject, GeoRenderState renderState) {
        // Runs on the entity before rendering, so the texture name read in getTextureResource
        // comes from this capture.
        BonePoseSupport.capture(animatable, renderState);
        renderState.addGeckolibData(TEXTURE, animatable.getTexture());
    }
}
