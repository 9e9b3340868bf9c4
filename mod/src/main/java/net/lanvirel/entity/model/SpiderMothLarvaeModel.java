/*
 * Resolves GeckoLib resources for SpiderMothLarvaeEntity, sharing the "spidermothdweller" model
 * and animation id with other moth models but defaulting to its own spidermothlarvae texture. Each
 * getter takes the id the base class derives and swaps in the flat id when GeckoLib has not baked
 * it. The texture choice runs in two steps: addAdditionalStateData copies the entity's texture
 * string into the render state, and getTextureResource later reads that string and builds an id
 * from it.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothLarvaeEntity;
import net.minecraft.resources.Identifier;

public class SpiderMothLarvaeModel extends DefaultedEntityGeoModel<SpiderMothLarvaeEntity> {
   /**
    * Render-state key for the larvae texture string; it is written in addAdditionalStateData and
    * read in getTextureResource.
    */
   public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_spider_moth_larvae_texture", String.class);
   private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");
   private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");

   public SpiderMothLarvaeModel() {
      super(Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller"));
   }

   public Identifier getModelResource(GeoRenderState renderState) {
      Identifier preferred = super.getModelResource(renderState);
      // The baked model cache decides the result. An unbaked derived id yields MODEL_FLAT.
      return GeckoLibResources.getBakedModels().cache().containsKey(preferred) ? preferred : MODEL_FLAT;
   }

   public Identifier getAnimationResource(SpiderMothLarvaeEntity animatable) {
      Identifier preferred = super.getAnimationResource(animatable);
      // Same test as the model getter, but against the baked animation cache.
      return GeckoLibResources.getBakedAnimations().cache().containsKey(preferred) ? preferred : ANIM_FLAT;
   }

   public Identifier[] getAnimationResourceFallbacks(SpiderMothLarvaeEntity animatable) {
      // Results by case: both ids baked and distinct gives {preferred, flat}; only the preferred
      // id baked, or flat equal to preferred, gives {preferred}; only flat baked gives {flat};
      // otherwise the array is empty.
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
      // "spidermothlarvae" is used only when the state holds no TEXTURE entry at all.
      String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "spidermothlarvae");
      // Null, blank, "default" and "default texture" (in any case) all fall through to the fixed
      // spidermothlarvae.png id.
      if (raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("default") && !raw.equalsIgnoreCase("default texture")) {
         // Bare names resolve under textures/entities and get ".png" appended, so "a" becomes
         // "lanvirel:textures/entities/a.png". Values with a colon are used verbatim, with no
         // extension added.
         String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
         if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
         }

         Identifier resolved = Identifier.tryParse(id);
         // An unparsable built id, for example one containing a space, falls back to the larvae
         // default instead of returning null.
         return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/spidermothlarvae.png");
      } else {
         String id = "lanvirel:textures/entities/spidermothlarvae.png";
         Identifier resolved = Identifier.tryParse(id);
         return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/spidermothlarvae.png");
      }
   }

   public void addAdditionalStateData(SpiderMothLarvaeEntity animatable, Object relatedObject, GeoRenderState renderState) {
      // Bone poses and the texture string are both stored on the state that the resource getters
      // receive later.
      BonePoseSupport.capture(animatable, renderState);
      renderState.addGeckolibData(TEXTURE, animatable.getTexture());
   }
}
