/*
 * Picks the GeckoLib model, animation and texture ids for the termite tunneler worker. Model and
 * animation ids fall back to the bare "lanvirel:termite" id when the id the superclass derives is
 * not in GeckoLib's baked caches. addAdditionalStateData stores the entity's texture string in the
 * render state under TEXTURE, and getTextureResource reads it back from that state and turns it
 * into a texture id.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TermiteTunnelerWorkerEntity;
import net.minecraft.resources.Identifier;

public class TermiteTunnelerWorkerModel extends DefaultedEntityGeoModel<TermiteTunnelerWorkerEntity> {
	/**
	 * Render-state key that carries the entity's texture string from addAdditionalStateData to
	 * getTextureResource.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_termite_tunneler_worker_texture", String.class);
	/**
	 * Same id that is passed to the constructor, used when the superclass-derived id has nothing
	 * baked.
	 */
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "termite");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "termite");

	public TermiteTunnelerWorkerModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "termite"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
			return preferred;
		}
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(TermiteTunnelerWorkerEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) {
			return preferred;
		}
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(TermiteTunnelerWorkerEntity animatable) {
		var cache = GeckoLibResources.getBakedAnimations().cache();
		// preferred comes first; ANIM_FLAT is left out when it equals preferred, so no id is
		// listed twice, and an empty array means neither id is baked.
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat) {
			return new Identifier[] { preferred, ANIM_FLAT };
		}
		if (hasPreferred) {
			return new Identifier[] { preferred };
		}
		if (hasFlat) {
			return new Identifier[] { ANIM_FLAT };
		}
		return new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "termiteworker");
		// Null, blank, "default" and "default texture", in any letter case, all become
		// "termiteworker".
		String id = raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture") ? "termiteworker" : raw;
		// Ids with a namespace pass through untouched; others get "lanvirel:", plus
		// "textures/entities/" unless they already start with "textures/". For example,
		// "termiteworker" becomes "lanvirel:textures/entities/termiteworker.png".
		String normalized = id.contains(":") ? id : "lanvirel:" + (id.startsWith("textures/") ? id : "textures/entities/" + id);
		// Namespaced ids never get ".png", and "textures/a.png" becomes "lanvirel:textures/a.png"
		// without a second suffix.
		if (!id.contains(":") && !normalized.endsWith(".png")) {
			normalized = normalized + ".png";
		}
		// tryParse gives null for an invalid id, such as one with spaces, and the built-in worker
		// texture is used instead.
		Identifier resolved = Identifier.tryParse(normalized);
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/termiteworker.png");
	}

	@Override
	public void addAdditionalStateData(TermiteTunnelerWorkerEntity animatable, Object relatedObject, GeoRenderState renderState) {
		BonePoseSupport.capture(animatable, renderState);
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
