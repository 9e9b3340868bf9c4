/*
 * Chooses the GeckoLib model, animation and texture identifiers for the termite alate entity.
 * addAdditionalStateData stores bone poses and the entity's texture name in the render state, and
 * getTextureResource turns that name into a lanvirel texture path. Model and animation use the
 * parent's default identifier when GeckoLib has baked it; otherwise they fall back to the flat
 * termite identifier, which is returned without a cache check.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TermiteTunnelerAlateEntity;
import net.minecraft.resources.Identifier;

public class TermiteTunnelerAlateModel extends DefaultedEntityGeoModel<TermiteTunnelerAlateEntity> {
	public static final DataTicket<String> TEXTURE =
		DataTicket.create("lanvirel_termite_tunneler_alate_texture", String.class);
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "termite");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "termite");

	public TermiteTunnelerAlateModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "termite"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		// The preferred identifier is checked against the baked model cache; if it is absent, the
		// flat termite model is returned.
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
			return preferred;
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(TermiteTunnelerAlateEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
			return preferred;
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(TermiteTunnelerAlateEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// Skipping flat when it equals the preferred identifier prevents a duplicate entry; with
		// nothing cached, the result is an empty array.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[] { preferred, ANIM_FLAT };
		if (hasPreferred)
			return new Identifier[] { preferred };
		return hasFlat ? new Identifier[] { ANIM_FLAT } : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "termitealate");
		// A missing ticket, a blank value, or "default" or "default texture" in any letter case
		// all fall back to termitealate.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "termitealate";
		// For example "alate2" resolves to lanvirel:textures/entities/alate2.png, while a namespaced
		// value is used verbatim.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// If the built id is not a valid identifier, tryParse gives null and the termitealate
		// texture is used.
		Identifier resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/termitealate.png");
	}

	@Override
	public void addAdditionalStateData(TermiteTunnelerAlateEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		// The texture name is stored unchanged, so getTextureResource does all of the default
		// handling and path building.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
