/*
 * Picks the sphere geometry, animation and texture that GeckoLib uses to draw a summoned sun
 * blast. The model and animation lookups first try the identifiers built by the defaulted parent
 * class. If the baked caches do not hold those, they fall back to the bare lanvirel:sphere
 * identifier. addAdditionalStateData copies the entity's texture string into the render state
 * under TEXTURE, and getTextureResource later reads it back from that same state and turns it into
 * a texture path.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SummonSunBlastEntity;
import net.minecraft.resources.Identifier;

/**
 * GeckoLib model for {@link SummonSunBlastEntity}.
 * Model: lanvirel:sphere.
 * Texture: taken from {@link SummonSunBlastEntity#getTexture()}.
 */
public class SummonSunBlastModel extends DefaultedEntityGeoModel<SummonSunBlastEntity> {
	/**
	 * Key that carries the entity's raw texture string from addAdditionalStateData to
	 * getTextureResource.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_summon_sun_blast_texture", String.class);
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "sphere");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "sphere");

	public SummonSunBlastModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "sphere"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		// Checking the baked cache first means a missing preferred model gives MODEL_FLAT instead
		// of an identifier that cannot be resolved.
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
			return preferred;
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(SummonSunBlastEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
			return preferred;
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(SummonSunBlastEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// The equality check keeps the same identifier from being listed twice, so when preferred
		// is lanvirel:sphere only one entry comes back.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[] { preferred, ANIM_FLAT };
		if (hasPreferred)
			return new Identifier[] { preferred };
		// If neither identifier is baked, the result is an empty array, not null.
		return hasFlat ? new Identifier[] { ANIM_FLAT } : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "tormentsphere");
		// A blank value, or "default" or "default texture" in any letter case, selects the
		// built-in tormentsphere texture, just as a missing or null value does.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentsphere";
		// A value with a colon is used as a full identifier; otherwise it is placed under lanvirel,
		// e.g. "foo" becomes "lanvirel:textures/entities/foo.png" and "textures/x" becomes
		// "lanvirel:textures/x.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// A value with a colon keeps its exact form, and no ".png" is appended to it.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		Identifier resolved = Identifier.tryParse(id);
		// tryParse returns null for a malformed identifier, for example one with spaces or capital
		// letters, and that case falls back to the tormentsphere texture.
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/tormentsphere.png");
	}

	@Override
	public void addAdditionalStateData(SummonSunBlastEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
