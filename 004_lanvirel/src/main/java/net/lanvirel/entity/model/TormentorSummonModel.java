package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseModel;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorSummonEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public class TormentorSummonModel extends GeoModel<TormentorSummonEntity> implements BonePoseModel {
	private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/tormentor.geo.json");
	private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/tormentor.animation.json");
	private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/tormentor.geo.json");
	private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/tormentor.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorSummonEntity animatable) {
		// Lookup order is the profile's entity/ path, then its flat path, then the default entity/
		// model. A candidate is used only if GeckoLib has baked it, so an unknown profile or
		// missing file falls through.
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "model", true);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected))
			return selected;
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		// This last fallback is returned without a cache check.
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorSummonEntity animatable) {
		String raw = animatable.getTexture();
		// Only the default name is replaced by the profile's texture. An explicit texture always
		// wins.
		if (raw.equals("tormentorsummon"))
			raw = animatable.profileTexture(raw);
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
			raw = "tormentorsummon";
		// "foo" becomes lanvirel:textures/entities/foo.png, and "textures/x" becomes
		// lanvirel:textures/x.png. A namespaced id is kept as given, with no .png added.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		// tryParse returns null for characters a ResourceLocation rejects, so the built-in texture
		// is used instead.
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentorsummon.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorSummonEntity animatable) {
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "animation", true);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected))
			return selected;
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorSummonEntity animatable, long instanceId, AnimationState<TormentorSummonEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			// A static preview resets every bone to its initial snapshot on each call. Bones
			// without a snapshot keep their current pose.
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
			// While a preview is active, nothing below this point runs.
			return;
		}
	}

	/**
	 * Static fields initialise in textual order, and these only call a static method. For example,
	 * "tormentor_t2.geo.json" gives lanvirel:geo/entity/tormentor_t2.geo.json, and flat gives
	 * lanvirel:geo/tormentor_t2.geo.json.
	 */
	private static final ResourceLocation PROFILE_MODEL_0 = profileIdentifier("tormentor_t2.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_0 = profileIdentifier("tormentor_t2.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_0 = profileIdentifier("tormentor_t2.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_0 = profileIdentifier("tormentor_t2.animation.json", "animation", true);
	private static final ResourceLocation PROFILE_MODEL_1 = profileIdentifier("tormentor_t3.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_1 = profileIdentifier("tormentor_t3.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_1 = profileIdentifier("tormentor_t3.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_1 = profileIdentifier("tormentor_t3.animation.json", "animation", true);

	private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
		switch (profile) {
			case "tormentor_t2" :
				return kind.equals("model") ? flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0 : flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0;
			case "tormentor_t3" :
				return kind.equals("model") ? flat ? PROFILE_MODEL_FLAT_1 : PROFILE_MODEL_1 : flat ? PROFILE_ANIM_FLAT_1 : PROFILE_ANIM_1;
			default :
				// null tells the callers to try the default resources.
				return null;
		}
	}

	private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
		if (raw == null || raw.isBlank())
			return null;
		raw = raw.trim();
		if (raw.contains(":"))
			return ResourceLocation.tryParse(raw);
		// Stripping the suffix makes "x" and "x.geo.json" resolve to the same path.
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		String path = (kind.equals("model") ? "geo/" : "animations/") + (flat ? "" : "entity/") + base + (kind.equals("model") ? ".geo.json" : ".animation.json");
		return ResourceLocation.tryParse("lanvirel:" + path);
	}

	@Override
	public void geckoRendererApplyPose(Entity animatable) {
		// Missing bones are passed on as null.
		if (animatable instanceof TormentorSummonEntity entity)
			BonePoseSupport.apply(entity, bone -> (GeoBone) getBone(bone).orElse(null));
	}
}
