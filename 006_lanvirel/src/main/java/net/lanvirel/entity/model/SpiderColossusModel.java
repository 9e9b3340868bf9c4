/*
 * Supplies GeckoLib with the spider colossus's geometry, texture and animation files, and adjusts
 * its bones on each animation pass. Geometry and animation lookups use the entity-folder files
 * when GeckoLib's baked cache holds them, and the flat paths otherwise. The texture comes from the
 * entity's texture string, turned into a namespaced png path. handleAnimations calls
 * BonePoseSupport.restore, runs the normal pass (which calls setCustomAnimations), then applies
 * AnimationGroundSupport's draw pose.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderColossusEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public class SpiderColossusModel extends GeoModel<SpiderColossusEntity> {
    private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/tarantula.geo.json");
    private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/tarantula.animation.json");
    private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/tarantula.geo.json");
    private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/tarantula.animation.json");

    @Override
    public ResourceLocation getModelResource(SpiderColossusEntity animatable) {
        // This checks what GeckoLib has baked, not the file system, so geometry that is missing or
        // failed to load falls through to the flat path.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(SpiderColossusEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank, "default" or "default texture" in any letter case all become mega_goliath.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
            raw = "mega_goliath";
        // A value with ':' is used as given; otherwise it is placed under lanvirel, with
        // textures/entities/ prefixed unless it already starts with textures/. Example: "red"
        // becomes "lanvirel:textures/entities/red.png".
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // A value that has a namespace, such as "lanvirel:foo", gets no .png added.
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
        ResourceLocation resolved = ResourceLocation.m_135820_(id);
        // If parsing gives null, the fixed mega_goliath texture is used.
        return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/mega_goliath.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SpiderColossusEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(SpiderColossusEntity animatable, long instanceId, AnimationState<SpiderColossusEntity> animationState) {
        // Bones are reset only while the preview is both active and static; otherwise the keyframe
        // output stays.
        if (!animatable.geckoPreviewActive())
            return;
        if (!animatable.geckoPreviewStatic())
            return;
        // Each bone's initial snapshot is written back over the pose the animation set, so the
        // model shows its rest pose; bones without a snapshot stay as they are.
        for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
            BoneSnapshot snapshot = bone.getInitialSnapshot();
            if (snapshot == null) continue;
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

    @Override
    public void handleAnimations(SpiderColossusEntity entity, long instanceId, AnimationState<SpiderColossusEntity> state) {
        // Restore runs before the pass, and the draw pose after it, so the draw pose sits on top
        // of this frame's keyframes.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state);
        // Bone names not found in the model resolve to null.
        AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> getBone(bone).orElse(null));
    }
}
