/*
 * Supplies GeckoLib model, animation and texture locations for the giant butterfly entity, falling
 * back to the flat lanvirel:butterfly ids when the defaulted paths are missing from GeckoLib's
 * baked caches. Before rendering, addAdditionalStateData copies bone poses and the entity's
 * texture string into the render state. getTextureResource later reads that string back and turns
 * it into a texture id.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ButterflyBewitcherGiantEntity;
import net.minecraft.resources.Identifier;

public class ButterflyBewitcherGiantModel extends DefaultedEntityGeoModel<ButterflyBewitcherGiantEntity> {
	/**
	 * Render-state key that carries the entity's texture name from addAdditionalStateData to
	 * getTextureResource.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_butterfly_bewitcher_giant_texture", String.class);

	/**
	 * The flat ids reuse the bare butterfly path and are used when the defaulted lookup misses the
	 * baked cache.
	 */
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "butterfly");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "butterfly");

	public ButterflyBewitcherGiantModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "butterfly"));
	}

	// Uses the defaulted model path if it is baked, otherwise the flat path
	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		return GeckoLibResources.getBakedModels().cache().containsKey(preferred) ? preferred : MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(ButterflyBewitcherGiantEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		return GeckoLibResources.getBakedAnimations().cache().containsKey(preferred) ? preferred : ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(ButterflyBewitcherGiantEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// hasFlat is false when preferred already equals ANIM_FLAT, so the same id is never listed
		// twice.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		// The preferred id comes before the flat one, and an empty array is returned when neither
		// is baked.
		if (hasPreferred && hasFlat)
			return new Identifier[]{preferred, ANIM_FLAT};
		if (hasPreferred)
			return new Identifier[]{preferred};
		if (hasFlat)
			return new Identifier[]{ANIM_FLAT};
		return new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "butterfly10");
		// Null, blank, "default" and "default texture", in any letter case, all map to
		// butterfly10.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "butterfly10";
		}

		// Bare names resolve under lanvirel:textures/entities/ with a .png suffix; full ids are used as given
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The .png suffix is added only to bare names; "butterfly3" becomes
		// lanvirel:textures/entities/butterfly3.png, while "lanvirel:x" stays unchanged.
		if (!raw.contains(":") && !id.endsWith(".png")) {
			id = id + ".png";
		}

		// tryParse returns null for an id it cannot parse, and the butterfly10 texture is used
		// instead.
		Identifier resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/butterfly10.png");
	}

	@Override
	public void addAdditionalStateData(ButterflyBewitcherGiantEntity animatable, Object relatedObject, GeoRenderState renderState) {
		// The texture string stored here is what getTextureResource reads, and it falls back to
		// butterfly10 if the string is absent.
		BonePoseSupport.capture(animatable, renderState);
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
