/*
 * Resolves the GeckoLib model and animation identifiers for the Ascended Torment item by probing
 * GeckoLib's baked model and animation caches at render time, so whichever asset location actually
 * loaded gets used. Both resolvers follow the same three-step order, and the fallback array
 * repeats the last two steps; the texture stays fixed.
 */
package net.lanvirel.item.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.model.DefaultedItemGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.lanvirel.item.AscendedTormentItem;
import net.minecraft.resources.Identifier;

/**
 * GeckoLib model mapping for the Ascended Torment item.
 *
 * Tries the preferred resource first, then the flat item path, and finally
 * the entity/ path for both the model and the animations.
 */
public class AscendedTormentItemModel extends DefaultedItemGeoModel<AscendedTormentItem> {
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "ascended");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "ascended");
	private static final Identifier MODEL_ENTITY = Identifier.fromNamespaceAndPath("lanvirel", "entity/ascended");
	private static final Identifier ANIM_ENTITY = Identifier.fromNamespaceAndPath("lanvirel", "entity/ascended");
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("lanvirel", "textures/item/ascendedtorment.png");

	public AscendedTormentItemModel() {
		// The parent's resource lookups derive the preferred identifiers from this flat id.
		super(MODEL_FLAT);
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
			return preferred;
		}
		// When neither the preferred nor the flat id is baked, MODEL_ENTITY is returned without a
		// cache check.
		return GeckoLibResources.getBakedModels().cache().containsKey(MODEL_FLAT) ? MODEL_FLAT : MODEL_ENTITY;
	}

	@Override
	public Identifier getAnimationResource(AscendedTormentItem animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) {
			return preferred;
		}
		// Same order as the model: for example, with only entity/ascended baked, both checks miss
		// and ANIM_ENTITY is returned.
		return GeckoLibResources.getBakedAnimations().cache().containsKey(ANIM_FLAT) ? ANIM_FLAT : ANIM_ENTITY;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(AscendedTormentItem animatable) {
		return new Identifier[]{ANIM_FLAT, ANIM_ENTITY};
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		return TEXTURE;
	}
}
