/*
 * Resolves the silverfish spectre's render resources for GeckoLib. Model and animation ids prefer
 * what the superclass derives when that is baked, and otherwise use the flat
 * lanvirel:silverspectre id. addAdditionalStateData writes the entity's texture string into the
 * render state. getTextureResource reads it back from the same state and expands a bare name into
 * a lanvirel texture path, with the base "silverfishspectre" texture as the fallback for default
 * or unparsable values.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SilverfishSpectreEntity;
import net.minecraft.resources.Identifier;

/**
 * Uses the "silverspectre" geometry and animations, which hold the entity's animations, with the
 * "silverfishspectre" texture.
 */
public class SilverfishSpectreModel extends DefaultedEntityGeoModel<SilverfishSpectreEntity> {
	/**
	 * Key that moves the entity's texture string through the render state.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_silverfish_spectre_texture", String.class);

	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "silverspectre");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "silverspectre");

	public SilverfishSpectreModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "silverspectre"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		// The default-derived id is used only when it is baked; otherwise the flat id.
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
			return preferred;
		// The flat model id comes back even when the cache lacks it.
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(SilverfishSpectreEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
			return preferred;
		return ANIM_FLAT;
	}

	/**
	 * Returns only cache hits, in preferred-then-flat order, and no id is listed twice.
	 */
	@Override
	public Identifier[] getAnimationResourceFallbacks(SilverfishSpectreEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// The flat id is left out when it equals the preferred one, so no id is listed twice.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[]{preferred, ANIM_FLAT};
		if (hasPreferred)
			return new Identifier[]{preferred};
		// For example, a baked derived id with a non-baked flat id gives {preferred}, and no baked
		// ids give an empty array.
		return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		// The base name is returned when no TEXTURE value was added to this state.
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "silverfishspectre");
		// Blank, "default" and "default texture" (any case) map to the base texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "silverfishspectre";
		// A value with a colon is used unchanged; a bare name becomes
		// lanvirel:textures/entities/<name>.png.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Examples: "mist" becomes lanvirel:textures/entities/mist.png, "textures/mist" becomes
		// lanvirel:textures/mist.png, and "lanvirel:textures/mist" is kept without .png.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		Identifier resolved = Identifier.tryParse(id);
		// A null from tryParse, caused for example by spaces or capitals, makes this fall back to
		// the silverfishspectre texture.
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/silverfishspectre.png");
	}

	@Override
	public void addAdditionalStateData(SilverfishSpectreEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());

	}
}
