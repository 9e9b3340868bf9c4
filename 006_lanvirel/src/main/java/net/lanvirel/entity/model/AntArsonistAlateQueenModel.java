/*
 * Supplies the GeckoLib model, animation and texture locations for the alate queen and poses its
 * bones each frame. For model and animation, it tries the entity's model profile in the entity
 * folder and then in the flat folder. A choice is kept only if GeckoLib's baked cache holds it;
 * otherwise it falls back to the antgiant files. The texture string is normalised into a lanvirel
 * id. Each animation pass restores saved bone poses, runs GeckoLib's own handling, and then
 * applies the grounded draw pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class AntArsonistAlateQueenModel extends GeoModel<AntArsonistAlateQueenEntity> {
	private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/antgiant.geo.json");
	private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/antgiant.animation.json");
	private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/antgiant.geo.json");
	private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/antgiant.animation.json");

	/**
	 * The checks run in this order: profile entity path, profile flat path, then MODEL_ENTITY.
	 * MODEL_FLAT is returned without a cache check, so a location is always given. An unmapped
	 * profile yields null and skips both profile steps.
	 */
	@Override
	public ResourceLocation getModelResource(AntArsonistAlateQueenEntity animatable) {
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) return selected;
		selected = profileResource(animatable.getModelProfile(), "model", true);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) return selected;
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(AntArsonistAlateQueenEntity animatable) {
		String raw = animatable.getTexture();
		// The profile texture is consulted only when the texture is exactly "antalate". Any other
		// name is used as chosen.
		if (raw.equals("antalate")) raw = animatable.profileTexture(raw);
		// A missing, blank or default name, in any letter case, falls back to antalate.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "antalate";
		// Examples: "antred" becomes "lanvirel:textures/entities/antred.png" and "textures/x"
		// becomes "lanvirel:textures/x.png". A namespaced id is kept whole and gets no ".png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
		ResourceLocation resolved = ResourceLocation.m_135820_(id);
		// If the id gives no location, the built-in antalate texture is returned instead.
		return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/antalate.png");
	}

	@Override
	public ResourceLocation getAnimationResource(AntArsonistAlateQueenEntity animatable) {
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) return selected;
		selected = profileResource(animatable.getModelProfile(), "animation", true);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) return selected;
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(AntArsonistAlateQueenEntity animatable, long instanceId, AnimationState<AntArsonistAlateQueenEntity> animationState) {
		// While a preview is active, head tracking is skipped. A static preview also resets every
		// registered bone to its initial rotation, offset and scale.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					if (p != null) {
						bone.setRotX(p.getRotX());
						bone.setRotY(p.getRotY());
						bone.setRotZ(p.getRotZ());
						bone.setPosX(p.getOffsetX());
						bone.setPosY(p.getOffsetY());
						bone.setPosZ(p.getOffsetZ());
						bone.setScaleX(p.getScaleX());
						bone.setScaleY(p.getScaleY());
						bone.setScaleZ(p.getScaleZ());
					}
				}
			}
			return;
		}
		CoreGeoBone head = getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Pitch and yaw arrive in degrees and are multiplied by pi/180 to give radians, so
				// 90 degrees becomes about 1.5708.
				head.setRotX(entityData.headPitch() * 0.017453292F);
				head.setRotY(entityData.netHeadYaw() * 0.017453292F);
			}
		}
	}

	/**
	 * Paths built from file names: for example "lanvirel:geo/entity/termite.geo.json", and the flat
	 * form "lanvirel:geo/termite.geo.json".
	 */
	private static final ResourceLocation PROFILE_MODEL_0 = profileIdentifier("termite.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_0 = profileIdentifier("termite.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_0 = profileIdentifier("termite.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_0 = profileIdentifier("termite.animation.json", "animation", true);

	/**
	 * Only the "termite_patreon" profile is mapped. It picks one of the four termite ids by kind
	 * and flat flag, and any kind other than "model" is treated as an animation.
	 */
	private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
		switch (profile) {
			case "termite_patreon": return kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0) : (flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0);
			default: return null;
		}
	}

	private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
		if (raw == null || raw.isBlank()) return null;
		raw = raw.trim();
		// An id with a namespace is parsed as given, with no folder or suffix added.
		if (raw.contains(":")) return ResourceLocation.m_135820_(raw);
		// Either suffix is stripped and the one for the kind is put back. So "x.geo.json"
		// requested as an animation becomes "animations/entity/x.animation.json", and flat drops
		// the "entity/" folder.
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		String path = (kind.equals("model") ? "geo/" : "animations/") + (flat ? "" : "entity/") + base + (kind.equals("model") ? ".geo.json" : ".animation.json");
		return ResourceLocation.m_135820_("lanvirel:" + path);
	}

	@Override
	public void handleAnimations(AntArsonistAlateQueenEntity entity, long instanceId, AnimationState<AntArsonistAlateQueenEntity> state) {
		// Saved bone poses are restored before GeckoLib's animation pass. The ground draw pose is
		// applied after it, using the partial tick and a name lookup that yields null for a
		// missing bone.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state);
		AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> getBone(bone).orElse(null));
	}
}
