/*
 * Supplies the clone entity's GeckoLib model, animation and texture identifiers. The model and
 * animation lookups fall back to the fixed scorpioidbloodluster ids when the default lookup is
 * missing from GeckoLib's baked caches. The entity's texture name is copied into the render state
 * by addAdditionalStateData, then read back by getTextureResource and turned into an identifier.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpioidCloneEntity;
import net.minecraft.resources.Identifier;

public class ScorpioidCloneModel extends DefaultedEntityGeoModel<ScorpioidCloneEntity> {
   /**
    * Key under which each entity's texture name is carried from the entity into its render state.
    */
   public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_scorpioid_clone_texture", String.class);
   private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "scorpioidbloodluster");
   private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "scorpioidbloodluster");

   public ScorpioidCloneModel() {
      super(Identifier.fromNamespaceAndPath("lanvirel", "scorpioidbloodluster"));
   }

   public Identifier getModelResource(GeoRenderState renderState) {
      Identifier preferred = super.getModelResource(renderState);
      // Checks the baked model cache, so a preferred id with no loaded model falls back to
      // MODEL_FLAT instead.
      return GeckoLibResources.getBakedModels().cache().containsKey(preferred) ? preferred : MODEL_FLAT;
   }

   public Identifier getAnimationResource(ScorpioidCloneEntity animatable) {
      Identifier preferred = super.getAnimationResource(animatable);
      return GeckoLibResources.getBakedAnimations().cache().containsKey(preferred) ? preferred : ANIM_FLAT;
   }

   /**
    * Returns cached animation ids with the preferred one first; the array is empty when neither is
    * in the cache.
    */
   public Identifier[] getAnimationResourceFallbacks(ScorpioidCloneEntity animatable) {
      Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
      Identifier preferred = super.getAnimationResource(animatable);
      boolean hasPreferred = cache.containsKey(preferred);
      // Treated as absent when it equals the preferred id, so the same id never appears twice in
      // the result.
      boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
      if (hasPreferred && hasFlat) {
         return new Identifier[] { preferred, ANIM_FLAT };
      } else if (hasPreferred) {
         return new Identifier[] { preferred };
      } else {
         return hasFlat ? new Identifier[] { ANIM_FLAT } : new Identifier[0];
      }
   }

   public Identifier getTextureResource(GeoRenderState renderState) {
      String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "scorpioidbloodluster");
      // Case is ignored, so "Default", a blank name or a null value all select the base texture.
      if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
         raw = "scorpioidbloodluster";
      }

      // Bare names are resolved under lanvirel:textures/entities/ with a .png suffix; full ids are used as given
      String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
      // Full ids containing a colon are left without a .png suffix; only bare names get one, e.g.
      // "red" becomes lanvirel:textures/entities/red.png.
      if (!raw.contains(":") && !id.endsWith(".png")) {
         id = id + ".png";
      }

      Identifier resolved = Identifier.tryParse(id);
      // tryParse gives null for characters an identifier cannot hold, such as spaces, so such
      // names fall back to the base texture.
      return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/scorpioidbloodluster.png");
   }

   public void addAdditionalStateData(ScorpioidCloneEntity animatable, Object relatedObject, GeoRenderState renderState) {
      // Pose capture happens first, before the texture name is added.
      BonePoseSupport.capture(animatable, renderState);
      renderState.addGeckolibData(TEXTURE, animatable.getTexture());
   }
}
