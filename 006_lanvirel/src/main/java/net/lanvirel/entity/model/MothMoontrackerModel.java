/*
 * Supplies GeckoLib with the geometry, animation and texture locations for MothMoontrackerEntity
 * and adjusts bone poses on each animation pass. Geometry and animation prefer the entity/
 * subfolder when GeckoLib's baked cache holds it, otherwise the flat path. The texture comes from
 * the entity's own texture string, turned into a lanvirel .png location with a fixed fallback.
 * handleAnimations calls BonePoseSupport.restore() first, then GeckoLib's own pass, which runs
 * setCustomAnimations, and last AnimationGroundSupport, so later steps override earlier bone
 * values.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MothMoontrackerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class MothMoontrackerModel extends GeoModel<MothMoontrackerEntity> {
    /**
     * The ENTITY pair is tried first; the FLAT pair directly under geo/ and animations/ is the
     * fallback.
     */
    private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/mothlarvae.geo.json");
    private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/mothlarvae.animation.json");
    private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/mothlarvae.geo.json");
    private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/mothlarvae.animation.json");

    @Override
    public ResourceLocation getModelResource(MothMoontrackerEntity animatable) {
        // Only the baked cache is checked, so an entity/ model that failed to load counts as
        // absent and the flat path is returned.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
            return MODEL_ENTITY;
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(MothMoontrackerEntity animatable) {
        // Worked cases: "wing" gives "lanvirel:textures/entities/wing.png", "textures/a.png" gives
        // "lanvirel:textures/a.png" with no second suffix, and "other:x" stays "other:x".
        String raw = animatable.getTexture();
        // Null, blank, or either default keyword in any letter case selects the bundled
        // mothlarvae2 texture.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture"))
            raw = "mothlarvae2";
        // Bare names resolve under lanvirel:textures/entities/ with a .png suffix; namespaced ids are used as given
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Namespaced ids never get a suffix; "textures/custom/a" becomes
        // "lanvirel:textures/custom/a.png".
        if (!raw.contains(":") && !id.endsWith(".png"))
            id = id + ".png";
        // If m_135820_ returns null for the built id, the default texture location is used
        // instead.
        ResourceLocation resolved = ResourceLocation.m_135820_(id);
        return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/mothlarvae2.png");
    }

    @Override
    public ResourceLocation getAnimationResource(MothMoontrackerEntity animatable) {
        // Same baked-cache test as the model lookup, applied to the animation file.
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
            return ANIM_ENTITY;
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(MothMoontrackerEntity animatable, long instanceId, AnimationState<MothMoontrackerEntity> animationState) {
        // While a preview is active, head tracking is skipped; a non-static preview keeps bones as
        // GeckoLib's animation left them.
        if (animatable.geckoPreviewActive()) {
            // A static preview shows every bone in its initial pose
            if (animatable.geckoPreviewStatic()) {
                for (CoreGeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    // Bones with no initial snapshot keep their current pose.
                    if (snapshot != null) {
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
            return;
        }
        // Only a bone named exactly "head" is turned; a model without one gets no head tracking.
        CoreGeoBone head = this.getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = (EntityModelData) animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Pitch and yaw arrive in degrees and are set in radians; a netHeadYaw of 90 gives
                // about 1.5708. Head roll is left as animated.
                head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
                head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
            }
        }
    }

    @Override
    public void handleAnimations(MothMoontrackerEntity entity, long instanceId, AnimationState<MothMoontrackerEntity> state) {
        // Restoring before the animation pass means each frame starts from the poses
        // BonePoseSupport holds rather than from the last frame's ground pose.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state);
        // Bone names are resolved through getBone, and a name the model lacks is passed on as
        // null.
        AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> this.getBone(bone).orElse(null));
    }
}
