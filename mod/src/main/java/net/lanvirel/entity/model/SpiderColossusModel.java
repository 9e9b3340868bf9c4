/*
 * Supplies GeckoLib model, animation and texture ids for the spider colossus. Where the preferred
 * baked model or animation is not in GeckoLib's cache, it falls back to the fixed "tarantula" ids.
 * During state extraction, addAdditionalStateData stores the entity's texture string in the render
 * state, and getTextureResource later reads it back. That call must come first for the entity's
 * own texture to be used; otherwise the "mega_goliath" default applies.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderColossusEntity;
import net.minecraft.resources.Identifier;

public class SpiderColossusModel extends DefaultedEntityGeoModel<SpiderColossusEntity> {
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "tarantula");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "tarantula");

	public SpiderColossusModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "tarantula"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		var preferred = super.getModelResource(renderState);
		// Only presence in the baked cache is checked, so an id that fails to bake falls back to
		// MODEL_FLAT.
		return GeckoLibResources.getBakedModels().cache().containsKey(preferred) ? preferred : MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(SpiderColossusEntity animatable) {
		var preferred = super.getAnimationResource(animatable);
		return GeckoLibResources.getBakedAnimations().cache().containsKey(preferred) ? preferred : ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(SpiderColossusEntity animatable) {
		var cache = GeckoLibResources.getBakedAnimations().cache();
		var preferred = super.getAnimationResource(animatable);
		var hasPreferred = cache.containsKey(preferred);
		// The flat id is skipped when it equals the preferred id, so the returned list never holds
		// the same id twice.
		var hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[]{preferred, ANIM_FLAT};
		if (hasPreferred)
			return new Identifier[]{preferred};
		// When neither id is baked, an empty array is returned rather than an unbaked id.
		return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		var raw = renderState.getOrDefaultGeckolibData(TEXTURE, "mega_goliath");
		// Null, blank, "default" and "default texture" (in any case) all map to the default
		// texture name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "mega_goliath";
		// Bare names are resolved under the mod's entity texture folder
		var id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// A full "namespace:path" id is used verbatim; only bare names get ".png" appended, so
		// "webbed" becomes "lanvirel:textures/entities/webbed.png".
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse yields null for an id with characters it rejects, such as uppercase "Webbed",
		// so the default texture is used instead.
		var resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/mega_goliath.png");
	}

	@Override
	public void addAdditionalStateData(SpiderColossusEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}

	/**
	 * Shared key: written in addAdditionalStateData, read in getTextureResource.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_spider_colossus_texture", String.class);
}
