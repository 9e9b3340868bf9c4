/*
 * Picks the mosquito geometry, animation and texture that GeckoLib uses to render swarm summons.
 * The model and animation lookups prefer the identifiers built by the defaulted parent class. If
 * those are not baked, they fall back to the bare lanvirel:mosquito identifier, and the fallback
 * list holds each usable identifier once. The texture string that addAdditionalStateData records
 * for the entity is turned into a texture identifier in getTextureResource. A missing, blank or
 * "default" value resolves to mosquito_summon.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SwarmSummonEntity;
import net.minecraft.resources.Identifier;

/**
 * GeckoLib model for SwarmSummonEntity using the lanvirel:mosquito model and animations, with the
 * texture from the entity's getTexture().
 */
public class SwarmSummonModel extends DefaultedEntityGeoModel<SwarmSummonEntity> {
	/**
	 * Render-state key through which the entity's texture string reaches getTextureResource.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_swarm_summon_texture", String.class);
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "mosquito");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "mosquito");

	public SwarmSummonModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "mosquito"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		// Returning MODEL_FLAT when the preferred model is not in the baked cache keeps rendering
		// on a model GeckoLib can find.
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
			return preferred;
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(SwarmSummonEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
			return preferred;
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(SwarmSummonEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// hasFlat is false when ANIM_FLAT is the preferred identifier itself, so the array never
		// holds the same identifier twice.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[] { preferred, ANIM_FLAT };
		if (hasPreferred)
			return new Identifier[] { preferred };
		// An empty array, not null, means no animation file is baked under either identifier.
		return hasFlat ? new Identifier[] { ANIM_FLAT } : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "mosquito_summon");
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "mosquito_summon";
		// A value with a colon is used as a full identifier; "foo" becomes
		// "lanvirel:textures/entities/foo.png", "textures/x" becomes "lanvirel:textures/x.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only values without a namespace get ".png" added, so "bee" becomes
		// "lanvirel:textures/entities/bee.png" and "textures/x.png" is left unchanged.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		Identifier resolved = Identifier.tryParse(id);
		// A string that tryParse rejects, such as "Bad Name", falls back to the mosquito_summon
		// texture.
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/mosquito_summon.png");
	}

	@Override
	public void addAdditionalStateData(SwarmSummonEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		// The raw string is stored as is, and getTextureResource applies the defaults and path
		// rules to it.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
