/*
 * Gives GeckoLib the geometry, animation and texture locations for the worker termite and poses
 * its bones per frame. It shares the king's termite geometry and animation files, and prefers the
 * entity-subfolder copies when they are already baked. The texture is derived from the entity's
 * texture string, with a worker default. A preview either pins bones to their initial pose or
 * leaves them alone; outside a preview the head bone tracks pitch and yaw.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TermiteTunnelerWorkerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TermiteTunnelerWorkerModel extends GeoModel<TermiteTunnelerWorkerEntity> {
    /**
     * The ENTITY locations are checked against GeckoLib's baked caches first; the FLAT ones are
     * returned unchecked as the last resort.
     */
    private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/termite.geo.json");
    private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/termite.animation.json");
    private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/termite.geo.json");
    private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/termite.animation.json");

    @Override
    public ResourceLocation getModelResource(TermiteTunnelerWorkerEntity animatable) {
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(TermiteTunnelerWorkerEntity animatable) {
        String raw = animatable.getTexture();
        // Any blank or null string, or "default" or "default texture" in any letter case, becomes
        // the worker texture name, so a null value never reaches the checks below.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "termiteworker";
        }

        // An id with a colon is used as given and gets no ".png". Example: "soldier" becomes
        // "lanvirel:textures/entities/soldier.png", and "textures/x" becomes
        // "lanvirel:textures/x.png".
        String id = raw.contains(":")
            ? raw
            : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // The suffix check stops "soldier.png" from becoming "soldier.png.png".
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
        }

        // A null result from m_135820_ falls back to the fixed worker texture location.
        ResourceLocation resolved = ResourceLocation.m_135820_(id);
        return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/termiteworker.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TermiteTunnelerWorkerEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(TermiteTunnelerWorkerEntity animatable, long instanceId, AnimationState<TermiteTunnelerWorkerEntity> animationState) {
        // During a preview the head never tracks; a non-static preview returns with the bones
        // untouched.
        if (animatable.geckoPreviewActive()) {
            if (animatable.geckoPreviewStatic()) {
                for (CoreGeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot p = bone.getInitialSnapshot();
                    // A bone is reset only when it has an initial snapshot, and then its rotation,
                    // offset and scale all come from that snapshot.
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

        CoreGeoBone head = this.getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // The degrees-to-radians factor is pi/180, so a pitch of 30 becomes about 0.524
                // radians.
                head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
                head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
            }
        }
    }

    @Override
    public void handleAnimations(TermiteTunnelerWorkerEntity entity, long instanceId, AnimationState<TermiteTunnelerWorkerEntity> state) {
        // This order matters: restore comes before the library pass, and the draw pose is applied
        // after it so it is not overwritten; a missing bone name maps to null in the lookup.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state);
        AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(),
            bone -> (GeoBone) getBone(bone).orElse(null));
    }
}
