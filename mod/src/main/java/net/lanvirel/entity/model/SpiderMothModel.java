/*
 * Chooses the model, animation and texture ids used to render SpiderMothEntity. The model and
 * animation come from the shared "spidermothdweller" id, and the default texture is
 * "horrormothfixed". The id the base class derives is used only if GeckoLib's baked cache holds
 * it; otherwise the flat id is used. The entity's texture string is copied into the render state
 * by addAdditionalStateData and turned into an id by getTextureResource.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothEntity;
import net.minecraft.resources.Identifier;

public class SpiderMothModel extends DefaultedEntityGeoModel<SpiderMothEntity> {
   /**
    * Key under which the entity's texture string travels from the entity into the render state.
    */
   public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_spider_moth_texture", String.class);
   private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");
   private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");

   public SpiderMothModel() {
      super(Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller"));
   }

   public Identifier getModelResource(GeoRenderState renderState) {
      Identifier preferred = super.getModelResource(renderState);
      // Falls back to MODEL_FLAT when the baked model cache lacks the derived id.
      return GeckoLibResources.getBakedModels().cache().containsKey(preferred) ? preferred : MODEL_FLAT;
   }

   public Identifier getAnimationResource(SpiderMothEntity animatable) {
      Identifier preferred = super.getAnimationResource(animatable);
      return GeckoLibResources.getBakedAnimations().cache().containsKey(preferred) ? preferred : ANIM_FLAT;
   }

   public Identifier[] getAnimationResourceFallbacks(SpiderMothEntity animatable) {
      // Orders animation candidates: preferred first, then flat. Each id is included only if
      // baked, and flat only if it differs from preferred. When neither id qualifies, the result
      // is a zero-length array.
      Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
      Identifier preferred = super.getAnimationResource(animatable);
      boolean hasPreferred = cache.containsKey(preferred);
      boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
      if (hasPreferred && hasFlat) {
         return new Identifier[]{preferred, ANIM_FLAT};
      } else if (hasPreferred) {
         return new Identifier[]{preferred};
      } else {
         return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
      }
   }

   public Identifier getTextureResource(GeoRenderState renderState) {
      // Without a stored value this yields "horrormothfixed", which then passes through the normal
      // path building below.
      String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "horrormothfixed");
      // Case-insensitive checks let "Default" select the fixed horrormothfixed.png id just as an
      // empty string does.
      if (raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("default") && !raw.equalsIgnoreCase("default texture")) {
         // Example: "wing" becomes "lanvirel:textures/entities/wing.png". An input such as "ns:path"
         // passes through unchanged.
         String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
         // A bare value that already ends in ".png" gets no second extension, so "textures/a.png"
         // stays "lanvirel:textures/a.png".
         if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
         }

         Identifier resolved = Identifier.tryParse(id);
         // A null result from tryParse, meaning the string was not a valid id, is replaced by the
         // horrormothfixed.png default.
         return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/horrormothfixed.png");
      } else {
         String id = "lanvirel:textures/entities/horrormothfixed.png";
         Identifier resolved = Identifier.tryParse(id);
         return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/horrormothfixed.png");
      }
   }

   public void addAdditionalStateData(SpiderMothEntity animatable, Object relatedObject, GeoRenderState renderState) {
      // Called while GeckoLib fills the render state; the stored string is what getTextureResource
      // reads back.
      BonePoseSupport.capture(animatable, renderState);
      renderState.addGeckolibData(TEXTURE, animatable.getTexture());
   }
}
