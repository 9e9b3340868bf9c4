/*
 * GeckoLib model for the spider moth dweller that picks its geometry, animation and texture files
 * and adjusts bones each frame. Model and animation paths are chosen by checking GeckoLib's baked
 * cache, falling back to flat folder paths. The texture comes from the entity's own texture
 * string, with default names and bare names normalised into a full resource id. During a preview,
 * a static preview resets every registered bone to its initial snapshot and head tracking is
 * skipped. Otherwise the head bone follows the entity's look angles, and animation handling is
 * wrapped by pose restore and ground draw pose steps.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SpiderMothDwellerModel extends GeoModel<SpiderMothDwellerEntity> {
    private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/draconicvoidlasher.geo.json");
    private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/draconicvoidlasher.animation.json");
    /** Fallback paths used when the entity-folder model or animation is not loaded. */
    private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/draconicvoidlasher.geo.json");
    private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/draconicvoidlasher.animation.json");

    @Override
    public ResourceLocation getModelResource(SpiderMothDwellerEntity animatable) {
        // The cache is checked on every call, so the entity-folder path is used as soon as that
        // model is baked.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(SpiderMothDwellerEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank, "default" and "default texture" (any case) all map to the bundled default
        // texture name.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "draconicvoidlasher";
        }
        // Bare names go under textures/entities, so "foo" becomes
        // "lanvirel:textures/entities/foo.png" and "textures/x" becomes "lanvirel:textures/x.png"; an
        // id that already has a namespace is kept as given.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Namespaced ids are never given a suffix, while bare ids gain ".png" once, so "bar.png"
        // stays "lanvirel:textures/entities/bar.png".
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
        }
        ResourceLocation resolved = ResourceLocation.m_135820_(id);
        // A null result falls back to the default texture path rather than returning null to the
        // renderer.
        return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/draconicvoidlasher.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SpiderMothDwellerEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(SpiderMothDwellerEntity animatable, long instanceId, AnimationState<SpiderMothDwellerEntity> animationState) {
        // Both preview modes return before head tracking, and a non-static preview leaves the
        // animated pose untouched.
        if (animatable.geckoPreviewActive()) {
            if (animatable.geckoPreviewStatic()) {
                for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();

                    // Bones without an initial snapshot keep whatever pose they already have.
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
        CoreGeoBone head = this.getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Degrees to radians, so a 90° pitch becomes about 1.5708.
                head.setRotX(entityData.headPitch() * 0.017453292F);
                head.setRotY(entityData.netHeadYaw() * 0.017453292F);
            }
        }
    }

    @Override
    public void handleAnimations(SpiderMothDwellerEntity entity, long instanceId, AnimationState<SpiderMothDwellerEntity> state) {
        // Restore runs before GeckoLib's processing and the draw pose is applied after it, so the
        // draw pose sits on top of this frame's animated pose.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state);
        // The lookup turns a missing bone name into null instead of an empty Optional.
        AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> (GeoBone) getBone(bone).orElse(null));
    }
}
