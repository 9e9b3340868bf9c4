/*
 * Chooses which baked GeckoLib model and animation the Colossal Web item renders with, by testing
 * GeckoLib's baked caches each time a resource is requested: first the parent's default
 * identifier, then the flat colossal_web id, then entity/colossal_web. The same flat and entity
 * pair forms the animation fallback list, and the texture is a fixed path.
 */
package net.lanvirel.item.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.model.DefaultedItemGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.lanvirel.item.ColossalWebItem;
import net.minecraft.resources.Identifier;

public class ColossalWebItemModel extends DefaultedItemGeoModel<ColossalWebItem> {
    private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "colossal_web");
    private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "colossal_web");
    private static final Identifier MODEL_ENTITY = Identifier.fromNamespaceAndPath("lanvirel", "entity/colossal_web");
    private static final Identifier ANIM_ENTITY = Identifier.fromNamespaceAndPath("lanvirel", "entity/colossal_web");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("lanvirel", "textures/item/colossal_web.png");

    public ColossalWebItemModel() {
        super(MODEL_FLAT);
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        Identifier preferred = super.getModelResource(renderState);

        // The cache is fetched once per call and reused for both lookups.
        var models = GeckoLibResources.getBakedModels();
        if (models.cache().containsKey(preferred)) return preferred;

        // If the preferred isn't present, pick the best available fallback
        if (models.cache().containsKey(MODEL_FLAT)) return MODEL_FLAT;
        // Reached only when both lookups miss; the entity id is returned unchecked.
        return MODEL_ENTITY;
    }

    @Override
    public Identifier getAnimationResource(ColossalWebItem animatable) {
        Identifier preferred = super.getAnimationResource(animatable);

        var anims = GeckoLibResources.getBakedAnimations();
        if (anims.cache().containsKey(preferred)) return preferred;

        if (anims.cache().containsKey(ANIM_FLAT)) return ANIM_FLAT;
        // For example, with only lanvirel:colossal_web baked as an animation, the preferred check
        // misses and ANIM_FLAT is returned.
        return ANIM_ENTITY;
    }

    @Override
    public Identifier[] getAnimationResourceFallbacks(ColossalWebItem animatable) {
        // Try flat first, then entity/
        return new Identifier[]{ ANIM_FLAT, ANIM_ENTITY };
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return TEXTURE;
    }
}
