/*
 * Supplies model, animation and texture ids for SpiderMothSummonEntity, using the shared
 * "spidermothdweller" id for geometry and animation and "horrormothfixed" as the default texture.
 * Derived ids are checked against GeckoLib's baked caches, and the flat id replaces any that are
 * missing. The entity's texture string is moved into the render state by addAdditionalStateData,
 * then read by getTextureResource and expanded into a lanvirel texture id.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothSummonEntity;
import net.minecraft.resources.Identifier;

public class SpiderMothSummonModel extends DefaultedEntityGeoModel<SpiderMothSummonEntity> {
   /**
    * Render-state slot holding the summon's texture string between state building and texture
    * lookup.
    */
   public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_spider_moth_summon_texture", String.class);
   private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");
   private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");

   public SpiderMothSummonModel() {
      super(Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller"));
   }

   public Identifier getModelResource(GeoRenderState renderState) {
      Identifier preferred = super.getModelResource(renderState);
      // Falls back to MODEL_FLAT if the baked model cache has no entry for the derived id.
      return GeckoLibResources.getBakedModels().cache().containsKey(preferred) ? preferred : MODEL_FLAT;
   }

   public Identifier getAnimationResource(SpiderMothSummonEntity animatable) {
      Identifier preferred = super.getAnimationResource(animatable);
      return GeckoLibResources.getBakedAnimations().cache().containsKey(preferred) ? preferred : ANIM_FLAT;
   }

   public Identifier[] getAnimationResourceFallbacks(SpiderMothSummonEntity animatable) {
      // Preferred comes first when baked. ANIM_FLAT follows only when it is baked and differs from
      // preferred. The array is empty when neither id is available.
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
      // The default applies only if nothing is stored under TEXTURE; stored blanks are caught by
      // the next check.
      String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "horrormothfixed");
      // "default" or "default texture", in any letter case, selects the fixed horrormothfixed.png
      // id.
      if (raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("default") && !raw.equalsIgnoreCase("default texture")) {
         // Paths starting with "textures/" keep their folder: "textures/a/b" becomes
         // "lanvirel:textures/a/b.png". Other bare names go under textures/entities.
         String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
         if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
         }

         Identifier resolved = Identifier.tryParse(id);
         // A string that does not parse as an id resolves to horrormothfixed.png.
         return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/horrormothfixed.png");
      } else {
         String id = "lanvirel:textures/entities/horrormothfixed.png";
         Identifier resolved = Identifier.tryParse(id);
         return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/horrormothfixed.png");
      }
   }

   public void addAdditionalStateData(SpiderMothSummonEntity animatable, Object relatedObject, GeoRenderState renderState) {
      // Bone poses are captured and the texture string is stored on the same state that
      // getTextureResource reads later.
      BonePoseSupport.capture(animatable, renderState);
      renderState.addGeckolibData(TEXTURE, animatable.getTexture());
   }
}
