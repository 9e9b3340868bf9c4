/*
 * Resolves the GeckoLib model, animation and texture for the summoned tormentor and adjusts its
 * bones each frame. Model and animation lookups take the first resource found in GeckoLib's baked
 * cache, in this order: the profile's entity-subfolder file, the profile's flat file, the default
 * entity-subfolder file, and finally the flat default. The texture comes from the entity's texture
 * string, or from a profile texture when that string is the default name. Each animation pass
 * restores bone poses, runs GeckoLib's animation, then applies an animated draw pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorSummonEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public class TormentorSummonModel extends GeoModel<TormentorSummonEntity> {
	private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/tormentor.geo.json");
	private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/tormentor.animation.json");
	private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/tormentor.geo.json");
	private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/tormentor.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorSummonEntity animatable) {
		// Only the profiles "tormentor_t2" and "tormentor_t3" yield a candidate. A candidate
		// counts only if it has been baked, so a profile whose file is absent falls through to the
		// defaults.
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
		if (selected != null && software.bernie.geckolib.cache.GeckoLibCache.getBakedModels().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "model", true);
		if (selected != null && software.bernie.geckolib.cache.GeckoLibCache.getBakedModels().containsKey(selected))
			return selected;
		if (software.bernie.geckolib.cache.GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		// The flat default is returned without a cache check.
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorSummonEntity animatable) {
		String raw = animatable.getTexture();
		// Only the default name asks the entity for a profile texture. If that comes back null or
		// blank, the next check restores the default name.
		if (raw.equals("tormentorsummon"))
			raw = animatable.profileTexture(raw);
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentorsummon";
		// "skin" becomes "lanvirel:textures/entities/skin.png" and "textures/x" becomes
		// "lanvirel:textures/x.png". An id with a namespace is kept as given and never gets ".png"
		// appended.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// An input already ending in ".png", such as "skin.png", does not get a second suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.m_135820_(id);
		// If parsing the built id yields null, the default summon texture is used.
		return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/tormentorsummon.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorSummonEntity animatable) {
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
		if (selected != null && software.bernie.geckolib.cache.GeckoLibCache.getBakedAnimations().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "animation", true);
		if (selected != null && software.bernie.geckolib.cache.GeckoLibCache.getBakedAnimations().containsKey(selected))
			return selected;
		if (software.bernie.geckolib.cache.GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorSummonEntity animatable, long instanceId, AnimationState<TormentorSummonEntity> animationState) {
		// Bones are only touched while a preview is active. An active preview that is not static
		// keeps the animated pose.
		if (!animatable.geckoPreviewActive())
			return;
		// In a static preview, each registered bone that has an initial snapshot is reset to that
		// snapshot's rotation, offset and scale, so the model shows its rest pose. Bones without a
		// snapshot are skipped.
		if (animatable.geckoPreviewStatic()) {
			for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
				BoneSnapshot snapshot = bone.getInitialSnapshot();
				if (snapshot == null)
					continue;
				bone.setRotX(snapshot.getRotX());
				bone.setRotY(snapshot.getRotY());
				bone.setRotZ(snapshot.getRotZ());
				bone.setPosX(snapshot.getOffsetX());
				bone.setPosY(snapshot.getOffsetY());
				bone.setPosZ(snapshot.getOffsetZ());
				bone.setScaleX(snapshot.getScaleX());
				bone.setScaleY(snapshot.getScaleY());
				bone.setScaleZ(snapshot.getScaleZ());
			}
		}
	}

	/**
	 * These are built once at class load. For example, "tormentor_t2.geo.json" with kind model
	 * gives "lanvirel:geo/entity/tormentor_t2.geo.json", and with flat set it gives
	 * "lanvirel:geo/tormentor_t2.geo.json".
	 */
	private static final ResourceLocation PROFILE_T2_MODEL = profileIdentifier("tormentor_t2.geo.json", "model", false);
	private static final ResourceLocation PROFILE_T2_MODEL_FLAT = profileIdentifier("tormentor_t2.geo.json", "model", true);
	private static final ResourceLocation PROFILE_T2_ANIM = profileIdentifier("tormentor_t2.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_T2_ANIM_FLAT = profileIdentifier("tormentor_t2.animation.json", "animation", true);
	private static final ResourceLocation PROFILE_T3_MODEL = profileIdentifier("tormentor_t3.geo.json", "model", false);
	private static final ResourceLocation PROFILE_T3_MODEL_FLAT = profileIdentifier("tormentor_t3.geo.json", "model", true);
	private static final ResourceLocation PROFILE_T3_ANIM = profileIdentifier("tormentor_t3.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_T3_ANIM_FLAT = profileIdentifier("tormentor_t3.animation.json", "animation", true);

	/**
	 * Maps a profile and kind to one of the eight precomputed locations. Kind "model" picks a
	 * model, any other kind picks an animation, and unknown profiles give null.
	 */
	private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
		return switch (profile) {
			case "tormentor_t2" -> kind.equals("model") ? (flat ? PROFILE_T2_MODEL_FLAT : PROFILE_T2_MODEL) : (flat ? PROFILE_T2_ANIM_FLAT : PROFILE_T2_ANIM);
			case "tormentor_t3" -> kind.equals("model") ? (flat ? PROFILE_T3_MODEL_FLAT : PROFILE_T3_MODEL) : (flat ? PROFILE_T3_ANIM_FLAT : PROFILE_T3_ANIM);
			default -> null;
		};
	}

	private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
		if (raw == null || raw.isBlank())
			return null;
		raw = raw.trim();
		if (raw.contains(":"))
			return ResourceLocation.m_135820_(raw);
		// The known suffix is stripped first and then reattached by kind, so it is never doubled.
		// For example, "tormentor_t3.animation.json" becomes
		// "animations/entity/tormentor_t3.animation.json".
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		String path = (kind.equals("model") ? "geo/" : "animations/") + (flat ? "" : "entity/") + base + (kind.equals("model") ? ".geo.json" : ".animation.json");
		return ResourceLocation.m_135820_("lanvirel:" + path);
	}

	@Override
	public void handleAnimations(TormentorSummonEntity entity, long instanceId, AnimationState<TormentorSummonEntity> state) {
		// The restore runs before GeckoLib's pass and the draw pose runs after it, so the draw
		// pose works on this frame's animated bones. A bone name with no match passes null to the
		// helper.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state);
		AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> (GeoBone) getBone(bone).orElse(null));
	}
}
