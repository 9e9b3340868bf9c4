/*
 * Picks the model, animation and texture that GeckoLib uses to draw the moth shadow clone. When
 * the defaulted resource is missing from GeckoLib's baked caches, it falls back to fixed
 * "spidermothdweller" ids. addAdditionalStateData copies the entity's texture string into the
 * render state under TEXTURE, and getTextureResource later reads it back. Without that step the
 * texture defaults to fullshadow.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MothShadowCloneEntity;
import net.minecraft.resources.Identifier;

/**
 * GeckoLib model for MothShadowCloneEntity. Model and animation resolve under "spidermothdweller";
 * the default texture is fullshadow.
 */
public class MothShadowCloneModel extends DefaultedEntityGeoModel<MothShadowCloneEntity> {
   /**
    * Render-state key that carries the entity's texture string from addAdditionalStateData to
    * getTextureResource.
    */
   public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_moth_shadow_clone_texture", String.class);
   private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");
   private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller");

   public MothShadowCloneModel() {
      super(Identifier.fromNamespaceAndPath("lanvirel", "spidermothdweller"));
   }

   public Identifier getModelResource(GeoRenderState renderState) {
      Identifier preferred = super.getModelResource(renderState);
      // If the baked model cache lacks the defaulted id, the flat id is returned without checking
      // that it is cached either.
      return GeckoLibResources.getBakedModels().cache().containsKey(preferred) ? preferred : MODEL_FLAT;
   }

   public Identifier getAnimationResource(MothShadowCloneEntity animatable) {
      Identifier preferred = super.getAnimationResource(animatable);
      return GeckoLibResources.getBakedAnimations().cache().containsKey(preferred) ? preferred : ANIM_FLAT;
   }

   public Identifier[] getAnimationResourceFallbacks(MothShadowCloneEntity animatable) {
      Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
      Identifier preferred = super.getAnimationResource(animatable);
      boolean hasPreferred = cache.containsKey(preferred);
      // The flat id counts only when it differs from the preferred one, so the returned array
      // never holds the same id twice and has zero, one or two entries.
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
      String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "fullshadow");
      // Null, blank, "default" or "default texture" in any letter case take the fullshadow branch
      // below.
      if (raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("default") && !raw.equalsIgnoreCase("default texture")) {
         // A value with a colon is taken as a full id and used as is. Otherwise it goes under
         // lanvirel: "foo" becomes "lanvirel:textures/entities/foo.png", and "textures/x/foo" becomes
         // "lanvirel:textures/x/foo.png".
         String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
         // Ids with a colon are kept exactly as given. Others get ".png" appended only when
         // missing, so "foo.png" stays "lanvirel:textures/entities/foo.png".
         if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
         }

         // A string that does not parse as an id yields null, and the fullshadow texture is
         // returned instead.
         Identifier resolved = Identifier.tryParse(id);
         return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/fullshadow.png");
      } else {
         String id = "lanvirel:textures/entities/fullshadow.png";
         Identifier resolved = Identifier.tryParse(id);
         return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/fullshadow.png");
      }
   }

   public void addAdditionalStateData(MothShadowCloneEntity animatable, Object relatedObject, GeoRenderState renderState) {
      BonePoseSupport.capture(animatable, renderState);
      // The stored value is whatever getTexture returns at the moment the render state is filled.
      renderState.addGeckolibData(TEXTURE, animatable.getTexture());
   }
}
