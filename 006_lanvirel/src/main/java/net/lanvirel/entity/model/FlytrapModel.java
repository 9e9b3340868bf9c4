/*
 * Supplies GeckoLib with the flytrap's geometry, animation and texture locations, and adjusts bone
 * poses each frame. Geometry and animation each pick between two candidate locations by checking
 * GeckoLib's baked caches, while the texture is built from the entity's texture string. Each
 * animation pass calls BonePoseSupport.restore(), runs the normal GeckoLib handling (which reaches
 * setCustomAnimations), then applies AnimatedDrawPose through a name-based bone lookup.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.FlytrapEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class FlytrapModel extends GeoModel<FlytrapEntity> {
    /**
     * The entity-folder pair is checked first in the baked caches.
     */
    private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/venusflytrap.geo.json");
    private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/venusflytrap.animation.json");
    /**
     * The top-level pair is returned whenever the entity-folder location is not baked.
     */
    private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/venusflytrap.geo.json");
    private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/venusflytrap.animation.json");

    @Override
    public ResourceLocation getModelResource(FlytrapEntity animatable) {
        // Prefer the model under geo/entity/ when it has been baked, otherwise use the top-level one
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(FlytrapEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank, "default" and "default texture" (any case) all resolve to the smalltrap
        // texture.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "smalltrap";
        }

        // Bare names are resolved to lanvirel:textures/entities/<name>.png; full ids are used as given
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Only bare or relative names get ".png" appended, so "bigtrap" becomes
        // "lanvirel:textures/entities/bigtrap.png" and "textures/x" becomes "lanvirel:textures/x.png".
        // Ids containing a colon are used unchanged, even without an extension.
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
        }

        ResourceLocation resolved = ResourceLocation.m_135820_(id);
        // When m_135820_ yields null, the fixed smalltrap location is returned instead, so the
        // caller never receives null from this method.
        return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/smalltrap.png");
    }

    @Override
    public ResourceLocation getAnimationResource(FlytrapEntity animatable) {
        // Same baked-cache check as the model: ANIM_ENTITY when present, otherwise ANIM_FLAT.
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(FlytrapEntity animatable, long instanceId, AnimationState<FlytrapEntity> animationState) {
        // In any preview mode the head tracking below is skipped entirely.
        if (animatable.geckoPreviewActive()) {
            // A static preview shows every bone in its initial pose
            if (animatable.geckoPreviewStatic()) {
                for (CoreGeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    // A bone without an initial snapshot keeps whatever pose it already has.
                    if (snapshot == null) {
                        continue;
                    }
                    bone.setRotX(snapshot.getRotX());
                    bone.setRotY(snapshot.getRotY());
                    bone.setRotZ(snapshot.getRotZ());
                    // Position is restored from the snapshot's offset values.
                    bone.setPosX(snapshot.getOffsetX());
                    bone.setPosY(snapshot.getOffsetY());
                    bone.setPosZ(snapshot.getOffsetZ());
                    bone.setScaleX(snapshot.getScaleX());
                    bone.setScaleY(snapshot.getScaleY());
                    bone.setScaleZ(snapshot.getScaleZ());
                }
            }
            // A non-static preview returns without touching bones, leaving the pose produced by
            // the animation controllers.
            return;
        }
        // Head tracking is applied only when a bone named "plant2" exists, and only when entity
        // model data is available.
        CoreGeoBone head = this.getAnimationProcessor().getBone("plant2");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Angles arrive in degrees and are converted to radians: a headPitch of 90 becomes
                // about 1.571 on X, and netHeadYaw maps to Y the same way.
                head.setRotX(entityData.headPitch() * ((float) Math.PI / 180));
                head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180));
            }
        }
    }

    @Override
    public void handleAnimations(FlytrapEntity entity, long instanceId, AnimationState<FlytrapEntity> state) {
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state);
        // The lookup passes null for a bone name the model does not have, instead of an Optional.
        AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> getBone(bone).orElse(null));
    }
}
