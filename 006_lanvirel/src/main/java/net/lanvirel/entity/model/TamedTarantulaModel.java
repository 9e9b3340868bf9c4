/*
 * Tells GeckoLib which geometry, animation and texture to use for the tamed tarantula, letting the
 * entity's model profile pick among four alternative spider assets. For geometry and animation,
 * the profile's entity/ copy is tried first, then the profile's flat copy, then the default
 * tarantula entity/ copy, and finally the default flat path; a location counts only once it is in
 * GeckoLib's baked cache. The sixteen profile locations are built once at class load by
 * profileIdentifier and looked up by profileResource. Textures come from the entity's texture
 * string, with tarantula1 as the default, and each frame restores and reapplies bone poses around
 * GeckoLib's own animation pass.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TamedTarantulaEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public class TamedTarantulaModel extends GeoModel<TamedTarantulaEntity> {

    /**
     * These are the default locations, used only when no profile location is baked.
     */
    private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/spidertarantula.geo.json");

    private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/spidertarantula.animation.json");

    private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/spidertarantula.geo.json");

    private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/spidertarantula.animation.json");


	@Override
	public ResourceLocation getModelResource(TamedTarantulaEntity animatable) {
        // Example: with profile "spiderwidow" and only geo/spiderwidow.geo.json baked, the first
        // check fails and the second returns the flat copy. With an unknown profile,
        // profileResource gives null for both checks, so the default entity/ geometry is tried
        // next.
        ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
        if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) return selected;
        selected = profileResource(animatable.getModelProfile(), "model", true);
        if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) return selected;
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;

        return MODEL_FLAT;

	}

	@Override
	public ResourceLocation getTextureResource(TamedTarantulaEntity animatable) {
           String raw = animatable.getTexture();
           // Only the exact name tarantula1 is passed through profileTexture, so other stored
           // names are never swapped for a profile texture; whatever comes back then faces the
           // same default check below.
           if ("tarantula1".equals(raw)) raw = animatable.profileTexture(raw);
           if (raw == null || raw.isBlank()
           ||  raw.equalsIgnoreCase("default")
           ||  raw.equalsIgnoreCase("default texture")) {
               raw = "tarantula1";
           }
           // Example: "tarantula1" becomes "lanvirel:textures/entities/tarantula1.png". Names with a
           // colon pass through unchanged.
           String id = raw.contains(":")
                   ? raw
                   : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
           // A name already ending in .png gets no second suffix, and a name with a colon never
           // gets one.
           if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
           ResourceLocation rl = ResourceLocation.m_135820_(id);

           // If m_135820_ yields null for the built id, the fixed tarantula1 texture is used
           // instead.
           return (rl != null) ? rl
                   : ResourceLocation.m_135820_("lanvirel:textures/entities/tarantula1.png");

	}

	@Override
	public ResourceLocation getAnimationResource(TamedTarantulaEntity animatable) {
        ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
        if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) return selected;
        selected = profileResource(animatable.getModelProfile(), "animation", true);
        if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) return selected;
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;

        return ANIM_FLAT;

	}

    @Override
    public void setCustomAnimations(TamedTarantulaEntity animatable, long instanceId,
            AnimationState<TamedTarantulaEntity> animationState) {
        // In a static preview each registered bone is reset to its initial snapshot pose, skipping
        // bones without one; in any preview no other custom bone work happens.
        if (animatable.geckoPreviewActive()) {
            if (animatable.geckoPreviewStatic()) {
                for (CoreGeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot initial = bone.getInitialSnapshot();
                    if (initial == null) continue;
                    bone.setRotX(initial.getRotX());
                    bone.setRotY(initial.getRotY());
                    bone.setRotZ(initial.getRotZ());
                    bone.setPosX(initial.getOffsetX());
                    bone.setPosY(initial.getOffsetY());
                    bone.setPosZ(initial.getOffsetZ());
                    bone.setScaleX(initial.getScaleX());
                    bone.setScaleY(initial.getScaleY());
                    bone.setScaleZ(initial.getScaleZ());
                }
            }
            return;
        }
    }

    /**
     * Four profiles each get four locations, covering geometry and animation in both the entity/
     * and the flat layout. They are computed once here, so each frame's lookup is only a switch.
     */
    private static final ResourceLocation PROFILE_MODEL_0 = profileIdentifier("spiderwander.geo.json", "model", false);
    private static final ResourceLocation PROFILE_MODEL_FLAT_0 = profileIdentifier("spiderwander.geo.json", "model", true);
    private static final ResourceLocation PROFILE_ANIM_0 = profileIdentifier("spiderwander.animation.json", "animation", false);
    private static final ResourceLocation PROFILE_ANIM_FLAT_0 = profileIdentifier("spiderwander.animation.json", "animation", true);
    private static final ResourceLocation PROFILE_MODEL_1 = profileIdentifier("spider_ambusher.geo.json", "model", false);
    private static final ResourceLocation PROFILE_MODEL_FLAT_1 = profileIdentifier("spider_ambusher.geo.json", "model", true);
    private static final ResourceLocation PROFILE_ANIM_1 = profileIdentifier("spider_ambusher.animation.json", "animation", false);
    private static final ResourceLocation PROFILE_ANIM_FLAT_1 = profileIdentifier("spider_ambusher.animation.json", "animation", true);
    private static final ResourceLocation PROFILE_MODEL_2 = profileIdentifier("spiderwidow.geo.json", "model", false);
    private static final ResourceLocation PROFILE_MODEL_FLAT_2 = profileIdentifier("spiderwidow.geo.json", "model", true);
    private static final ResourceLocation PROFILE_ANIM_2 = profileIdentifier("spiderwidow.animation.json", "animation", false);
    private static final ResourceLocation PROFILE_ANIM_FLAT_2 = profileIdentifier("spiderwidow.animation.json", "animation", true);
    private static final ResourceLocation PROFILE_MODEL_3 = profileIdentifier("spider_recluse.geo.json", "model", false);
    private static final ResourceLocation PROFILE_MODEL_FLAT_3 = profileIdentifier("spider_recluse.geo.json", "model", true);
    private static final ResourceLocation PROFILE_ANIM_3 = profileIdentifier("spider_recluse.animation.json", "animation", false);
    private static final ResourceLocation PROFILE_ANIM_FLAT_3 = profileIdentifier("spider_recluse.animation.json", "animation", true);

    /**
     * Index 0 to 3 follows the case order below. Any kind other than "model" is treated as
     * animation, and a profile outside the four names returns null, which the callers skip.
     */
    private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
        switch(profile) {
            case "spiderwander":
                return kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0) : (flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0);
            case "spider_ambusher":
                return kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_1 : PROFILE_MODEL_1) : (flat ? PROFILE_ANIM_FLAT_1 : PROFILE_ANIM_1);
            case "spiderwidow":
                return kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_2 : PROFILE_MODEL_2) : (flat ? PROFILE_ANIM_FLAT_2 : PROFILE_ANIM_2);
            case "spider_recluse":
                return kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_3 : PROFILE_MODEL_3) : (flat ? PROFILE_ANIM_FLAT_3 : PROFILE_ANIM_3);
            default:
                return null;
        }
    }

    /**
     * Example: ("spiderwander.geo.json", "model", false) gives
     * "lanvirel:geo/entity/spiderwander.geo.json". With flat set, it gives
     * "lanvirel:geo/spiderwander.geo.json".
     */
    private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
        if (raw == null || raw.isBlank()) return null;
        raw = raw.trim();
        // An id with a colon is parsed as it stands, so kind and flat have no effect on it.
        if (raw.contains(":")) return ResourceLocation.m_135820_(raw);
        // Either suffix is stripped and the one for the kind added back, so
        // ("spider_recluse.animation.json", "animation", true) gives
        // "lanvirel:animations/spider_recluse.animation.json".
        String base = raw.replace(".geo.json", "").replace(".animation.json", "");
        String path = (kind.equals("model") ? "geo/" : "animations/")
                + (flat ? "" : "entity/")
                + base
                + (kind.equals("model") ? ".geo.json" : ".animation.json");
        return ResourceLocation.m_135820_("lanvirel:" + path);
    }

    @Override
    public void handleAnimations(TamedTarantulaEntity entity, long instanceId, AnimationState<TamedTarantulaEntity> state) {
        // The pose is restored before GeckoLib's pass and the draw pose is applied after it, so
        // the draw pose lands on this frame's animated values; the lambda maps a bone name to that
        // bone, or null when it is missing.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state);
        AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> getBone(bone).orElse(null));
    }
}
