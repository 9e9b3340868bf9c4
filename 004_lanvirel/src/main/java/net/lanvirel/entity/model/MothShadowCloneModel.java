package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseModel;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.MothShadowCloneEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class MothShadowCloneModel extends GeoModel<MothShadowCloneEntity> implements BonePoseModel {
    private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel",
            "geo/entity/spidermothdweller.geo.json");
    private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel",
            "animations/entity/spidermothdweller.animation.json");
    private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/spidermothdweller.geo.json");
    private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel",
            "animations/spidermothdweller.animation.json");

    @Override
    public ResourceLocation getModelResource(MothShadowCloneEntity animatable) {
        // The entity-subfolder model is used when it is baked, otherwise the flat path; this is
        // checked on every call.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(MothShadowCloneEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank and either spelling of "default", in any case, all map to the fullshadow
        // texture.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "fullshadow";
        }

        // Example: "wings" becomes "lanvirel:textures/entities/wings.png", "textures/x" becomes
        // "lanvirel:textures/x.png", and a value containing ":" such as "mod:foo" is kept unchanged.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // The .png suffix is added only to values with no namespace, so a namespaced value must
        // already name the full file.
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
        }
        // tryParse returns null for characters a ResourceLocation rejects, and then the fullshadow
        // texture is used instead.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/fullshadow.png");
    }

    @Override
    public ResourceLocation getAnimationResource(MothShadowCloneEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(MothShadowCloneEntity animatable, long instanceId, AnimationState<MothShadowCloneEntity> animationState) {
        if (animatable.geckoPreviewActive()) {
            // A static preview resets every bone to its initial snapshot, so no pose from an
            // earlier frame remains; a moving preview keeps the animation's pose.
            if (animatable.geckoPreviewStatic()) {
                for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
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
            // Preview mode never applies head tracking.
            return;
        }

        CoreGeoBone head = getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Entity head angles are in degrees, while bone rotations are in radians.
                head.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
                head.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
            }
        }
    }

    @Override
    public void geckoRendererApplyPose(Entity animatable) {
        if (animatable instanceof MothShadowCloneEntity entity) {
            BonePoseSupport.apply(entity, bone -> (GeoBone) getBone(bone).orElse(null));
        }
    }
}
