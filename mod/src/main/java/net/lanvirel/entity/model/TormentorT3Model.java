/*
 * Supplies GeckoLib with the model, animation and texture ids for the T3 entity.
 * addAdditionalStateData stores the entity's texture string and bone pose in the render state, and
 * getTextureResource later reads that string back through the TEXTURE ticket, so the state must be
 * filled first. The model and animation lookups check GeckoLib's baked caches each time they are
 * called, so their result depends on what is loaded at that moment.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorT3Entity;
import net.minecraft.resources.Identifier;

/**
 * Same fallback scheme as the sphere model, using the flat lanvirel:tormentor_t3 model and animation
 * ids and the tormentort3 texture.
 */
public class TormentorT3Model extends DefaultedEntityGeoModel<TormentorT3Entity> {
    /**
     * Key that carries the entity's texture string from addAdditionalStateData to
     * getTextureResource.
     */
    public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_tormentor_t_3_texture", String.class);


private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "tormentor_t3");
private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "tormentor_t3");

/**
 * The same id as the flat fallbacks is passed up, but the default model builds its own paths from
 * it, so preferred and flat ids can differ.
 */
public TormentorT3Model() { super(Identifier.fromNamespaceAndPath("lanvirel", "tormentor_t3")); }
@Override
public Identifier getModelResource(GeoRenderState renderState) {
    Identifier preferred = super.getModelResource(renderState);
    if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) return preferred;
    return MODEL_FLAT;
}

@Override
public Identifier getAnimationResource(TormentorT3Entity animatable) {
    Identifier preferred = super.getAnimationResource(animatable);
    if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) return preferred;
    return ANIM_FLAT;
}

@Override
public Identifier[] getAnimationResourceFallbacks(TormentorT3Entity animatable) {
    Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
    Identifier preferred = super.getAnimationResource(animatable);
    boolean hasPreferred = cache.containsKey(preferred);
    // hasFlat is false when preferred equals the flat id, so no id is listed twice. Both baked and
    // distinct gives two entries, and neither baked gives an empty array.
    boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
    if (hasPreferred && hasFlat) return new Identifier[] { preferred, ANIM_FLAT };
    if (hasPreferred) return new Identifier[] { preferred };
    return hasFlat ? new Identifier[] { ANIM_FLAT } : new Identifier[0];
}

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "tormentort3");
        // Null, blank, "default" or "default texture" in any case all end up as
        // lanvirel:textures/entities/tormentort3.png.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "tormentort3";
        // Bare names resolve under lanvirel:textures/entities/ with a .png suffix
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // The .png suffix is added only to names without a namespace. "textures/x" becomes
        // lanvirel:textures/x.png.
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
        // tryParse returns null for text an Identifier rejects, such as uppercase letters, and
        // then the default texture is used.
        Identifier resolved = Identifier.tryParse(id);
        return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/tormentort3.png");
    }

    @Override
    public void addAdditionalStateData(TormentorT3Entity animatable, Object relatedObject, GeoRenderState renderState) {
        BonePoseSupport.capture(animatable, renderState);
        renderState.addGeckolibData(TEXTURE, animatable.getTexture());
    }
}
