/*
 * Supplies GeckoLib with the model, animation and texture ids for the shadow clone entity. The
 * model and animation lookups check GeckoLib's baked caches and fall back to the fixed
 * lanvirel:diabolos ids when the parent's preferred id is not loaded. During state extraction, the
 * entity's texture name is copied into the render state. At render time it is read back and
 * expanded into a full texture id.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.DiabolosShadowCloneEntity;
import net.minecraft.resources.Identifier;

public class DiabolosShadowCloneModel extends DefaultedEntityGeoModel<DiabolosShadowCloneEntity> {
   /**
    * Render-state key that carries the entity's raw texture name from addAdditionalStateData to
    * getTextureResource.
    */
   public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_diabolos_shadow_clone_texture", String.class);
   private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "diabolos");
   private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "diabolos");

   public DiabolosShadowCloneModel() {
      super(Identifier.fromNamespaceAndPath("lanvirel", "diabolos"));
   }

   @Override
   public Identifier getModelResource(GeoRenderState renderState) {
      Identifier preferred = super.getModelResource(renderState);
      // A model id missing from the baked cache is replaced by MODEL_FLAT, so an unloaded id is
      // never returned.
      return GeckoLibResources.getBakedModels().cache().containsKey(preferred) ? preferred : MODEL_FLAT;
   }

   @Override
   public Identifier getAnimationResource(DiabolosShadowCloneEntity animatable) {
      Identifier preferred = super.getAnimationResource(animatable);
      return GeckoLibResources.getBakedAnimations().cache().containsKey(preferred) ? preferred : ANIM_FLAT;
   }

   // Lists only the animation resources that are actually loaded, preferred first.
   @Override
   public Identifier[] getAnimationResourceFallbacks(DiabolosShadowCloneEntity animatable) {
      Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
      Identifier preferred = super.getAnimationResource(animatable);
      boolean hasPreferred = cache.containsKey(preferred);
      // The flat id is left out when it equals the preferred one, so the array never lists the
      // same id twice; if neither id is cached, the result is empty.
      boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
      if (hasPreferred && hasFlat) {
         return new Identifier[]{preferred, ANIM_FLAT};
      }
      if (hasPreferred) {
         return new Identifier[]{preferred};
      }
      return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
   }

   // Accepts a full id, a "textures/..." path or a bare texture name under textures/entities.
   @Override
   public Identifier getTextureResource(GeoRenderState renderState) {
      String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "diabolos_dark");
      // Null, blank, and the two "default" spellings (in any letter case) all resolve to
      // diabolos_dark.
      if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
         raw = "diabolos_dark";
      }
      // Example: "red" becomes "lanvirel:textures/entities/red.png", and "textures/x.png" becomes
      // "lanvirel:textures/x.png".
      String id = raw.contains(":")
         ? raw
         : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
      // Ids that already carry a namespace are used exactly as given, so only built paths get
      // ".png" appended; "lanvirel:foo" stays without an extension.
      if (!raw.contains(":") && !id.endsWith(".png")) {
         id = id + ".png";
      }
      Identifier resolved = Identifier.tryParse(id);
      // If the built string is not a valid id, tryParse returns null and the default dark texture
      // is used instead.
      return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/diabolos_dark.png");
   }

   @Override
   public void addAdditionalStateData(DiabolosShadowCloneEntity animatable, Object relatedObject, GeoRenderState renderState) {
      // Bone poses and the texture name are captured here so the render-time methods read only the
      // render state, not the entity.
      BonePoseSupport.capture(animatable, renderState);
      renderState.addGeckolibData(TEXTURE, animatable.getTexture());
   }
}
