/*
 * Provides the render resources for a ScarabSummonEntity: the "beetlerhino" geometry and
 * animations, with "scarab_summon" as the default texture. For model and animation ids, the base
 * class's derived id wins when it is baked, and the flat "beetlerhino" id is used otherwise.
 * addAdditionalStateData captures bone poses and saves the entity's texture string in the render
 * state. getTextureResource reads the saved string and builds a texture id from it. With no saved
 * string, the default name is used.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScarabSummonEntity;
import net.minecraft.resources.Identifier;

/**
 * Uses the "beetlerhino" geometry and animations, which hold the entity's animations, with the
 * "scarab_summon" texture.
 */
public class ScarabSummonModel extends DefaultedEntityGeoModel<ScarabSummonEntity> {
	/**
	 * Key through which the entity's texture string moves from addAdditionalStateData to
	 * getTextureResource.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_scarab_summon_texture", String.class);

	/**
	 * Fallback ids for a derived id missing from the baked cache; the flat model id is returned
	 * without checking it.
	 */
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "beetlerhino");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "beetlerhino");

	public ScarabSummonModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "beetlerhino"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		// The default-derived id is used only when it is baked; otherwise the flat id.
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
			return preferred;
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(ScarabSummonEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
			return preferred;
		return ANIM_FLAT;
	}

	/**
	 * Returns the baked animation ids with the preferred id first. Traces: both baked and distinct
	 * gives {preferred, ANIM_FLAT}; only flat baked gives {ANIM_FLAT}; neither baked gives an
	 * empty array.
	 */
	@Override
	public Identifier[] getAnimationResourceFallbacks(ScarabSummonEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// The flat id is left out when it equals the preferred one, so no id is listed twice.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[]{preferred, ANIM_FLAT};
		if (hasPreferred)
			return new Identifier[]{preferred};
		return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "scarab_summon");
		// Blank, "default" and "default texture" (any case) map to the base texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "scarab_summon";
		// A value with a colon is used unchanged; a bare name becomes
		// lanvirel:textures/entities/<name>.png.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// ".png" is appended only to ids assembled without a caller namespace. Example: "gold"
		// becomes "lanvirel:textures/entities/gold.png", while "lanvirel:textures/gold" keeps its
		// form.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		Identifier resolved = Identifier.tryParse(id);
		// If the text is not a valid id, tryParse gives null and the default scarab_summon texture
		// id is returned.
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/scarab_summon.png");
	}

	@Override
	public void addAdditionalStateData(ScarabSummonEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		// The stored value is what getTextureResource reads back for this render state.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());

	}
}
