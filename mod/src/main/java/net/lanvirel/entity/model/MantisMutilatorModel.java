/*
 * Maps MantisMutilatorEntity to its GeckoLib model, animation and texture. The parent-derived
 * identifiers are used when GeckoLib has baked them, otherwise the bare lanvirel:mantis id. A
 * texture string from the entity is copied into the render state, where getTextureResource cleans
 * it up and turns it into an identifier with the mantismutilator texture as default.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MantisMutilatorEntity;
import net.minecraft.resources.Identifier;

public class MantisMutilatorModel extends DefaultedEntityGeoModel<MantisMutilatorEntity> {
	/**
	 * Data ticket that addAdditionalStateData fills with the entity's texture string and
	 * getTextureResource reads.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_mantis_mutilator_texture", String.class);
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "mantis");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "mantis");

	public MantisMutilatorModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "mantis"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred))
			return preferred;
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(MantisMutilatorEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		// The preferred id is kept only when its animations are baked, and ANIM_FLAT is the
		// fallback otherwise.
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred))
			return preferred;
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(MantisMutilatorEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// Skipped if identical to the preferred id, so a shared id yields a one-element array.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat)
			return new Identifier[]{preferred, ANIM_FLAT};
		if (hasPreferred)
			return new Identifier[]{preferred};
		if (hasFlat)
			return new Identifier[]{ANIM_FLAT};
		// An empty array signals that neither animation file is baked.
		return new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "mantismutilator");
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "mantismutilator";
		// Accepts a full id, a path under textures/, or a bare file name under textures/entities/
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Namespaced values are exempt, so "othermod:tex" stays without a .png suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		Identifier resolved = Identifier.tryParse(id);
		// A string that cannot form an identifier falls back to
		// lanvirel:textures/entities/mantismutilator.png.
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/mantismutilator.png");
	}

	@Override
	public void addAdditionalStateData(MantisMutilatorEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
