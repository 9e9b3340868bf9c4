/*
 * Builds GeckoLib resource identifiers for LongLegsFlyEntity. Models and animations use the
 * parent-derived id when it is present in GeckoLib's baked caches, or otherwise
 * lanvirel:longlegsfly. The texture is chosen per render. The entity's texture string is captured
 * with the bone pose into the render state, then expanded into a full lanvirel texture path.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.LongLegsFlyEntity;
import net.minecraft.resources.Identifier;

public class LongLegsFlyModel extends DefaultedEntityGeoModel<LongLegsFlyEntity> {
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_long_legs_fly_texture", String.class);
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "longlegsfly");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "longlegsfly");

	public LongLegsFlyModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "longlegsfly"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		// Only a cache hit keeps the derived id; otherwise MODEL_FLAT is returned even if it was
		// never baked.
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
			return preferred;
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(LongLegsFlyEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
			return preferred;
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(LongLegsFlyEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// The equality guard stops ANIM_FLAT from appearing a second time when the derived id
		// already equals it.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[]{preferred, ANIM_FLAT};
		if (hasPreferred)
			return new Identifier[]{preferred};
		if (hasFlat)
			return new Identifier[]{ANIM_FLAT};
		// Neither candidate is baked, giving an empty fallback list.
		return new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "cranefly");
		// Covers both a missing key and placeholder values such as "DEFAULT" or "Default Texture",
		// which compare case-insensitively.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "cranefly";
		// Accepts a full id, a path under textures/, or a bare file name under textures/entities/
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// The .png suffix is added once: a bare "cranefly" ends as
		// lanvirel:textures/entities/cranefly.png, and "cranefly.png" is not doubled.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		Identifier resolved = Identifier.tryParse(id);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/cranefly.png");
	}

	@Override
	public void addAdditionalStateData(LongLegsFlyEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
