/*
 * Picks the GeckoLib model, animation and texture ids for TormentorLaserEntity. The model and
 * animation ids come from the parent class's defaulted lookup of "maggot" and are kept only when
 * the baked caches hold them; otherwise the bare lanvirel:maggot id is used. The texture travels
 * in two steps: addAdditionalStateData copies the entity's texture string into the render state
 * under TEXTURE, and getTextureResource later reads it back and turns it into an Identifier.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorLaserEntity;
import net.minecraft.resources.Identifier;

public class TormentorLaserModel extends DefaultedEntityGeoModel<TormentorLaserEntity> {
    /**
     * Key under which the entity's texture string rides in the render state from
     * addAdditionalStateData to getTextureResource.
     */
    public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_tormentor_laser_texture", String.class);
    /**
     * Fallback ids that are used unchanged when the id derived by the parent class has no baked
     * entry.
     */
    private static final net.minecraft.resources.Identifier MODEL_FLAT = net.minecraft.resources.Identifier.fromNamespaceAndPath("lanvirel", "maggot");
    private static final net.minecraft.resources.Identifier ANIM_FLAT = net.minecraft.resources.Identifier.fromNamespaceAndPath("lanvirel", "maggot");

    public TormentorLaserModel() {
        super(net.minecraft.resources.Identifier.fromNamespaceAndPath("lanvirel", "maggot"));
    }

    @Override
    public net.minecraft.resources.Identifier getModelResource(GeoRenderState renderState) {
        net.minecraft.resources.Identifier preferred = super.getModelResource(renderState);
        // Checking the baked cache means a missing asset yields MODEL_FLAT rather than an id that
        // has nothing loaded behind it.
        if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) return preferred;
        return MODEL_FLAT;
    }

    @Override
    public net.minecraft.resources.Identifier getAnimationResource(TormentorLaserEntity animatable) {
        net.minecraft.resources.Identifier preferred = super.getAnimationResource(animatable);
        if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) return preferred;
        return ANIM_FLAT;
    }

    @Override
    public net.minecraft.resources.Identifier[] getAnimationResourceFallbacks(TormentorLaserEntity animatable) {
        Map<net.minecraft.resources.Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
        net.minecraft.resources.Identifier preferred = super.getAnimationResource(animatable);
        boolean hasPreferred = cache.containsKey(preferred);
        // The equality check keeps ANIM_FLAT from being listed twice when the derived id already
        // equals it.
        boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);

        // The preferred id always comes first. The result is an empty array when neither id is
        // baked.
        if (hasPreferred && hasFlat) return new net.minecraft.resources.Identifier[] { preferred, ANIM_FLAT };
        if (hasPreferred) return new net.minecraft.resources.Identifier[] { preferred };
        if (hasFlat) return new net.minecraft.resources.Identifier[] { ANIM_FLAT };
        return new net.minecraft.resources.Identifier[0];
    }

    @Override
    public net.minecraft.resources.Identifier getTextureResource(GeoRenderState renderState) {
        String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "invisible");
        // Null, blank, "default" and "default texture" (in any case) all fall back to the
        // invisible texture.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "invisible";
        }

        // A value with a namespace is used unchanged; a bare name like "beam" becomes
        // "lanvirel:textures/entities/beam.png", and "textures/x" becomes "lanvirel:textures/x.png".
        String id = raw.contains(":")
                ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";

        net.minecraft.resources.Identifier resolved = net.minecraft.resources.Identifier.tryParse(id);
        // tryParse returns null for characters Minecraft rejects in an id, such as the uppercase
        // in "Beam". That case falls back to the invisible png.
        return resolved != null ? resolved : net.minecraft.resources.Identifier.tryParse("lanvirel:textures/entities/invisible.png");
    }

    @Override
    public void addAdditionalStateData(TormentorLaserEntity animatable, Object relatedObject, GeoRenderState renderState) {
        // The texture stored after the pose capture is what getTextureResource reads; without it,
        // that method uses its "invisible" default.
        BonePoseSupport.capture(animatable, renderState);
        renderState.addGeckolibData(TEXTURE, animatable.getTexture());
    }
}
