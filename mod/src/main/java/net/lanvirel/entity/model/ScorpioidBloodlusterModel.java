/*
 * Chooses the geometry, animation and texture ids for a scorpioid bloodluster entity in GeckoLib
 * rendering. The renderer first calls addAdditionalStateData to copy the entity's bone pose and
 * texture string into the render state. getTextureResource then reads that string back and turns
 * it into a texture id. The model and animation getters use the superclass-derived id when
 * GeckoLib has baked it, and otherwise fall back to lanvirel:scorpioidbloodluster.
 */
package net.lanvirel.entity.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.minecraft.resources.Identifier;

public class ScorpioidBloodlusterModel extends DefaultedEntityGeoModel<ScorpioidBloodlusterEntity> {
	/**
	 * Render-state key for the texture string; the writer and the reader must use this same
	 * ticket.
	 */
	public static final DataTicket<String> TEXTURE = DataTicket.create("lanvirel_scorpioid_bloodluster_texture", String.class);
	private static final Identifier MODEL_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "scorpioidbloodluster");
	private static final Identifier ANIM_FLAT = Identifier.fromNamespaceAndPath("lanvirel", "scorpioidbloodluster");

	public ScorpioidBloodlusterModel() {
		super(Identifier.fromNamespaceAndPath("lanvirel", "scorpioidbloodluster"));
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		Identifier preferred = super.getModelResource(renderState);
		// Checking the baked cache keeps an unloaded derived id from reaching the renderer;
		// MODEL_FLAT is returned instead.
		if (GeckoLibResources.getBakedModels().cache().containsKey(preferred)) {
			return preferred;
		}
		return MODEL_FLAT;
	}

	@Override
	public Identifier getAnimationResource(ScorpioidBloodlusterEntity animatable) {
		Identifier preferred = super.getAnimationResource(animatable);
		if (GeckoLibResources.getBakedAnimations().cache().containsKey(preferred)) {
			return preferred;
		}
		return ANIM_FLAT;
	}

	@Override
	public Identifier[] getAnimationResourceFallbacks(ScorpioidBloodlusterEntity animatable) {
		Map<Identifier, BakedAnimations> cache = GeckoLibResources.getBakedAnimations().cache();
		Identifier preferred = super.getAnimationResource(animatable);
		boolean hasPreferred = cache.containsKey(preferred);
		// Excluding ANIM_FLAT when it equals the preferred id keeps the fallback list free of
		// duplicates.
		boolean hasFlat = !ANIM_FLAT.equals(preferred) && cache.containsKey(ANIM_FLAT);
		if (hasPreferred && hasFlat) {
			return new Identifier[]{preferred, ANIM_FLAT};
		}
		if (hasPreferred) {
			return new Identifier[]{preferred};
		}
		// Neither id is cached here unless hasFlat holds, so an empty array is returned.
		return hasFlat ? new Identifier[]{ANIM_FLAT} : new Identifier[0];
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		String raw = renderState.getOrDefaultGeckolibData(TEXTURE, "scorpioidbloodluster");
		// Any blank or "default"-style value maps to the built-in scorpioidbloodluster name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "scorpioidbloodluster";
		}
		// Bare names resolve under the mod's entity texture folder; full ids are used as given
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Only bare names get ".png": "scorpioidbloodluster" resolves to
		// lanvirel:textures/entities/scorpioidbloodluster.png, while "lanvirel:foo" is kept
		// unchanged.
		if (!raw.contains(":") && !id.endsWith(".png")) {
			id = id + ".png";
		}
		Identifier resolved = Identifier.tryParse(id);
		// If the built id cannot be parsed, the default bloodluster texture is returned.
		return resolved != null ? resolved : Identifier.tryParse("lanvirel:textures/entities/scorpioidbloodluster.png");
	}

	@Override
	public void addAdditionalStateData(ScorpioidBloodlusterEntity animatable, Object relatedObject, GeoRenderState renderState) {
		// The pose is captured before the texture is stored; both are written on the render state
		// for this frame.
		BonePoseSupport.capture(animatable, renderState);
		renderState.addGeckolibData(TEXTURE, animatable.getTexture());
	}
}
