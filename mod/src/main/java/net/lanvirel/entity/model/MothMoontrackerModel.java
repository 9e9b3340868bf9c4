/*
 * Chooses the geometry, animation and texture ids for a moth moontracker entity in GeckoLib
 * rendering, each with a fixed fallback. addAdditionalStateData stores the entity's texture string
 * in the render state, and getTextureResource later reads it back and turns it into a texture id.
 * Model and animation lookups fall back to lanvirel:mothlarvae when the derived id is not in
 * GeckoLib's baked caches.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MothMoontrackerEntity;
import net.minecraft.resources.Identifier;

public class MothMoontrackerModel extends DefaultedEntityGeoModel<MothMoontrackerEntity> {
	/**
	 * Key that carries the entity's texture string from addAdditionalStateData to
	 * getTextureResource.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_moth_moontracker_texture", String.class);
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "mothlarvae");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "mothlarvae");

	public MothMoontrackerModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "mothlarvae"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		// An id is returned only if GeckoLib has already baked it, so a derived id with no loaded
		// file gives MODEL_FLAT.
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
			return preferred;
		}
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(MothMoontrackerEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) {
			return preferred;
		}
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(MothMoontrackerEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// hasFlat is false when the preferred id already equals ANIM_FLAT, so no id appears twice;
		// an empty array means neither id is baked.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat) {
			return new Identifier[]{preferred, ANIM_FLAT};
		}
		if (hasPreferred) {
			return new Identifier[]{preferred};
		}
		return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "mothlarvae2");
		// Null, blank, or "default" / "default texture" in any case all fall back to the built-in
		// texture name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "mothlarvae2";
		}
		// Bare names resolve under the mod's entity texture folder; full ids are used as given
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Example: "mothlarvae2" becomes lanvirel:textures/entities/mothlarvae2.png; ids that
		// carry a namespace get no extension added.
		if (!raw.contains(":") && !id.endsWith(".png")) {
			id = id + ".png";
		}
		Identifier resolved = Identifier.tryParse(id);
		// tryParse gives null for text that is not a valid id, and then the default moth texture
		// is used.
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/mothlarvae2.png");
	}

	@Override
	public void addAdditionalStateData(MothMoontrackerEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		// Without this value, getTextureResource reads its mothlarvae2 default.
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
