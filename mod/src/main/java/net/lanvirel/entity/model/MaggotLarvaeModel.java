/*
 * Supplies GeckoLib with the model, animation and texture locations for the maggot larvae entity.
 * Model and animation lookups try the id from the defaulted parent first, and fall back to the
 * flat "maggot" ids when the baked cache does not hold it. The texture depends on
 * addAdditionalStateData storing the entity's texture string in the render state, which
 * getTextureResource later turns into an Identifier.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MaggotLarvaeEntity;
import net.minecraft.resources.Identifier;

public class MaggotLarvaeModel extends DefaultedEntityGeoModel<MaggotLarvaeEntity> {
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "maggot");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "maggot");
	/**
	 * Render-state key that carries the entity's texture string from state capture to texture
	 * resolution.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_maggot_larvae_texture", String.class);

	public MaggotLarvaeModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "maggot"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);

		// Checking the baked model cache keeps the method from returning an id that GeckoLib has
		// not baked.
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
			return preferred;
		}

		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(MaggotLarvaeEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);

		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) {
			return preferred;
		}

		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(MaggotLarvaeEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// The flat id is skipped when it equals the preferred one, so the same id is never listed
		// twice.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat) {
			return new Identifier[]{preferred, ANIM_FLAT};
		}
		if (hasPreferred) {
			return new Identifier[]{preferred};
		}
		// Returns an empty array when neither id is baked.
		return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "maggotlayerstransparent");
		// Null, blank, "default" and "default texture" values, in any case, all map to the
		// transparent layers texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "maggotlayerstransparent";
		}
		// Bare names resolve to lanvirel:textures/entities/<name>.png; full ids are used as given
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only bare names get ".png" appended; for example "maggot" becomes
		// lanvirel:textures/entities/maggot.png, while "lanvirel:foo" is kept unchanged.
		if (!raw.contains(":") && !id.endsWith(".png")) {
			id = id + ".png";
		}
		// If parsing fails, the fixed transparent layers texture is used instead.
		Identifier resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/maggotlayerstransparent.png");
	}

	@Override
	public void addAdditionalStateData(MaggotLarvaeEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		// Stores the raw texture string, which getTextureResource reads back under the same key.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
