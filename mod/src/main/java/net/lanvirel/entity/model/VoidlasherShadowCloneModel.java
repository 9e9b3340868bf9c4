/*
 * Supplies the geometry, animation and texture ids for VoidlasherShadowCloneEntity, sharing the
 * draconicvoidlasher geometry and animations with TormentorVoidlasherSummonModel but using its own
 * base texture and its own data ticket. addAdditionalStateData stores the entity's texture name in
 * the render state, and getTextureResource turns it into a texture id. The model and animation
 * lookups take the id derived by the defaulted base class when GeckoLib has baked it, and the bare
 * lanvirel:draconicvoidlasher id otherwise.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.VoidlasherShadowCloneEntity;
import net.minecraft.resources.Identifier;

/**
 * GeckoLib model for VoidlasherShadowCloneEntity, on the "draconicvoidlasher" model and animations with "fullshadow" as the
 * base texture.
 */
public class VoidlasherShadowCloneModel extends DefaultedEntityGeoModel<VoidlasherShadowCloneEntity> {

	/**
	 * Ticket unique to this model; its value is set in addAdditionalStateData and read in
	 * getTextureResource.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_voidlasher_shadow_clone_texture", String.class);

	/**
	 * Used when the derived id is not in the baked model cache; it is returned without a check of
	 * its own.
	 */
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "draconicvoidlasher");

	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "draconicvoidlasher");

	public VoidlasherShadowCloneModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "draconicvoidlasher"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
			return preferred;
		}
		return MODEL_FLAT;
	}

	/**
	 * Returns a single id, while getAnimationResourceFallbacks returns every baked candidate in
	 * priority order.
	 */
	@Override
	public Identifier getAnimationResource(VoidlasherShadowCloneEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) {
			return preferred;
		}
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(VoidlasherShadowCloneEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// The flat id counts only when it differs from the preferred one, so the result never
		// lists the same animation twice.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);

		// Case table: both baked and distinct gives two entries, only the derived id gives one,
		// only the flat id gives one, and neither gives none.
		if (hasPreferred && hasFlat) {
			return new Identifier[]{preferred, ANIM_FLAT};
		}
		if (hasPreferred) {
			return new Identifier[]{preferred};
		}
		// An empty array, not null, when neither id is baked.
		return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		// If no value was stored under TEXTURE, the base name is what comes back.
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "fullshadow");
		// Blank, "default" and "default texture" (case-insensitive) all map to the base texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "fullshadow";

		// A value with a colon is used as a full id unchanged; otherwise the lanvirel namespace and,
		// unless given, the entity texture folder are added, e.g. "big" becomes
		// "lanvirel:textures/entities/big.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Example: "shade" becomes "lanvirel:textures/entities/shade.png", "shade.png" gets no
		// second suffix, and a value with a colon is never suffixed.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id += ".png";

		// Characters that are not allowed in an id, such as uppercase letters, make tryParse
		// return null.
		Identifier resolved = Identifier.tryParse(id);
		// tryParse yields null for an invalid id, so a bad texture name falls back to "fullshadow".
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/fullshadow.png");
	}

	@Override
	public void addAdditionalStateData(VoidlasherShadowCloneEntity animatable, Object relatedObject, GeoRenderState renderState) {
		// BonePoseSupport.capture runs on the same entity and render state ahead of storing the
		// texture name.
		BonePoseSupport.capture(animatable, renderState);
		// The texture name must be stored here for getTextureResource to read it; without it the
		// default applies.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
