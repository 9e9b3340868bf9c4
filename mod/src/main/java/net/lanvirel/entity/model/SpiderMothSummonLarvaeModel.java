/*
 * Gives GeckoLib the ids needed to draw SpiderMothSummonLarvaeEntity: model and animation from the
 * "spidermothdweller" id, and a default texture named "summonlarvae". The model and animation
 * getters test the baked caches and fall back to the flat id when the derived one is absent. The
 * texture string comes from the entity: addAdditionalStateData puts it on the render state, and
 * getTextureResource reads it there and maps it to an id under the lanvirel namespace.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothSummonLarvaeEntity;
import net.minecraft.resources.Identifier;

public class SpiderMothSummonLarvaeModel extends DefaultedEntityGeoModel<SpiderMothSummonLarvaeEntity> {
   /**
    * Per-class data ticket for the texture string, filled in addAdditionalStateData and consumed
    * in getTextureResource.
    */
   public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_spider_moth_summon_larvae_texture", String.class);
   private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");
   private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");

   public SpiderMothSummonLarvaeModel() {
      super(Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller"));
   }

   public Identifier getModelResource(GeoRenderState renderState) {
      Identifier preferred = super.getModelResource(renderState);
      // MODEL_FLAT stands in whenever the derived model id is not baked.
      return GeckoLibResources.getBakedModels().cache().containsKey(preferred) ? preferred : MODEL_FLAT;
   }

   public Identifier getAnimationResource(SpiderMothSummonLarvaeEntity animatable) {
      Identifier preferred = super.getAnimationResource(animatable);
      // An unbaked derived animation id is replaced by ANIM_FLAT.
      return GeckoLibResources.getBakedAnimations().cache().containsKey(preferred) ? preferred : ANIM_FLAT;
   }

   public Identifier[] getAnimationResourceFallbacks(SpiderMothSummonLarvaeEntity animatable) {
      // The equality check keeps the flat id out when it matches the preferred id, so a baked
      // preferred id equal to ANIM_FLAT yields a single-entry array. With nothing baked, the array
      // is empty.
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
      // Yields "summonlarvae" only for a state with no TEXTURE entry.
      String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "summonlarvae");
      // Null, blank and either default keyword, compared without case, select the fixed
      // summonlarvae.png id.
      if (raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("default") && !raw.equalsIgnoreCase("default texture")) {
         // A namespaced value is kept verbatim. A bare name gains the lanvirel namespace,
         // textures/entities and ".png": "x" becomes "lanvirel:textures/entities/x.png".
         String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
         // The extension test uses raw, so a namespaced value never gets ".png" added.
         if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
         }

         Identifier resolved = Identifier.tryParse(id);
         // Invalid ids, such as those with uppercase letters, resolve to the summonlarvae.png
         // default.
         return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/summonlarvae.png");
      } else {
         String id = "lanvirel:textures/entities/summonlarvae.png";
         Identifier resolved = Identifier.tryParse(id);
         return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/summonlarvae.png");
      }
   }

   public void addAdditionalStateData(SpiderMothSummonLarvaeEntity animatable, Object relatedObject, GeoRenderState renderState) {
      // Fills the render state with bone poses and the entity's texture string before the resource
      // getters read it.
      BonePoseSupport.capture(animatable, renderState);
      renderState.addGeckolibData(TEXTURE, animatable.getTexture());
   }
}
