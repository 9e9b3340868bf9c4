/*
 * Resolves the geometry, animation and texture ids for the arachnoid shadow clone, based on
 * lanvirel:arachnoid_trisector. addAdditionalStateData stores the entity's texture string in the
 * render state, and getTextureResource turns it into a texture id. The model and animation lookups
 * use the default id when GeckoLib's baked caches hold it and otherwise fall back to the flat id.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ArachnoidShadowCloneEntity;
import net.minecraft.resources.Identifier;

public class ArachnoidShadowCloneModel extends DefaultedEntityGeoModel<ArachnoidShadowCloneEntity> {
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_arachnoid_shadow_clone_texture", String.class);
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "arachnoid_trisector");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "arachnoid_trisector");

	public ArachnoidShadowCloneModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "arachnoid_trisector"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		// There is no profile step here. The default id is tried first, then the flat id, which is
		// returned even if it is not baked.
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
			return preferred;
		}
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(ArachnoidShadowCloneEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) {
			return preferred;
		}
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(ArachnoidShadowCloneEntity animatable) {
		// Holds the default id and then the flat id, each only if baked. The flat id is skipped
		// when it equals the default, and the array is empty when neither is baked.
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat) {
			return new Identifier[]{preferred, ANIM_FLAT};
		}
		if (hasPreferred) {
			return new Identifier[]{preferred};
		}
		if (hasFlat) {
			return new Identifier[]{ANIM_FLAT};
		}
		return new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		// A blank value or "default" resets to "fullshadow". A path such as "textures/x" keeps its
		// folder and becomes lanvirel:textures/x.png.
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "fullshadow");
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "fullshadow";
		// A bare name resolves under textures/entities with ".png" added: "fullshadow" becomes
		// lanvirel:textures/entities/fullshadow.png. Namespaced ids are left as given.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";
		// If parsing fails, for example because of capital letters, the stock fullshadow texture
		// is used.
		Identifier resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/fullshadow.png");
	}

	@Override
	public void addAdditionalStateData(ArachnoidShadowCloneEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		// Stored with no profile substitution. Blank or "default" values are replaced later by
		// getTextureResource.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}

}
