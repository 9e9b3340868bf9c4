/*
 * Tells GeckoLib which geometry, animation and texture to use for the swarm summon entity and
 * adjusts its bones each frame. Geometry and animation prefer the copy under an entity/ subfolder
 * when GeckoLib has baked it, else the flat path. The texture is built from the entity's texture
 * string, with mosquito_summon as the default. Each frame, handleAnimations restores the pose held
 * by BonePoseSupport, runs GeckoLib's animation pass, and then applies AnimationGroundSupport's
 * draw pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SwarmSummonEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public class SwarmSummonModel extends GeoModel<SwarmSummonEntity> {
    /**
     * Each asset has two locations, an entity/ subfolder copy and a flat copy; the getters return
     * the entity/ one only when it is in the baked cache.
     */
    private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/mosquito.geo.json");

    private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/mosquito.animation.json");

    private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/mosquito.geo.json");

    private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/mosquito.animation.json");


	@Override
	public ResourceLocation getModelResource(SwarmSummonEntity animatable) {
        // The cache is checked on every call, so whichever copy is loaded at render time wins; if
        // neither is baked, the flat path is still returned.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;

        return MODEL_FLAT;

	}

	@Override
	public ResourceLocation getTextureResource(SwarmSummonEntity animatable) {
            String raw = animatable.getTexture();
            // Null, blank, "default" or "Default Texture" in any letter case all fall back to
            // mosquito_summon.
            if (raw == null || raw.isBlank()
            ||  raw.equalsIgnoreCase("default")
            ||  raw.equalsIgnoreCase("default texture")) {
                raw = "mosquito_summon";
            }
            // Example: "mosquito_summon" becomes "lanvirel:textures/entities/mosquito_summon.png",
            // and "textures/x" becomes "lanvirel:textures/x.png". A name with a colon is used
            // verbatim.
            String id = raw.contains(":")
                    ? raw
                    : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
            // A name already ending in .png, such as "wing.png", gets no second suffix, and a name
            // with a colon never gets one.
            if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
            ResourceLocation rl = ResourceLocation.m_135820_(id);

            // If m_135820_ yields null for the built id, the fixed mosquito_summon texture is
            // returned instead.
            return (rl != null) ? rl
                    : ResourceLocation.m_135820_("lanvirel:textures/entities/mosquito_summon.png");

	}

	@Override
	public ResourceLocation getAnimationResource(SwarmSummonEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;

        return ANIM_FLAT;

	}

    @Override
    public void setCustomAnimations(SwarmSummonEntity animatable, long instanceId,
            AnimationState<SwarmSummonEntity> animationState) {
        // In preview mode no custom bone work is done; in a static preview every registered bone
        // is put back to its initial rotation, offset and scale, and bones without a snapshot are
        // left as they are.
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

    @Override
    public void handleAnimations(SwarmSummonEntity entity, long instanceId, AnimationState<SwarmSummonEntity> state) {
        // The pose is restored before GeckoLib's pass and the draw pose is applied after it, so
        // the draw pose lands on this frame's animated values; the lambda turns a bone name into
        // that bone, or null when the model lacks it.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state);
        AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> getBone(bone).orElse(null));
    }
}
