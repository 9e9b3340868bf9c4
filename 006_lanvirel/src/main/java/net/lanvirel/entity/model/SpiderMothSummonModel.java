/*
 * Supplies GeckoLib with the model, animation and texture locations for the spider moth summon and
 * adjusts its bones each frame. Model and animation files are taken from an entity subfolder when
 * the baked cache holds them, otherwise from a flat path. The texture comes from the entity's own
 * texture string, turned into a lanvirel png location. Each frame, handleAnimations runs
 * GeckoLib's animation pass between BonePoseSupport.restore and the AnimationGroundSupport draw
 * pose, and that pass calls setCustomAnimations.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothSummonEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SpiderMothSummonModel extends GeoModel<SpiderMothSummonEntity> {

    private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/spidermothdweller.geo.json");
    private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/spidermothdweller.animation.json");
    private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/spidermothdweller.geo.json");
    private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/spidermothdweller.animation.json");

    @Override
    public ResourceLocation getModelResource(SpiderMothSummonEntity animatable) {
        // The entity path is used only when its baked model is loaded, so either file layout
        // renders.
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(SpiderMothSummonEntity animatable) {
        String raw = animatable.getTexture();
        // Any casing of "default" or "default texture", as well as null or blank, falls back to
        // horrormothfixed.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "horrormothfixed";
        }
        // "foo" becomes "lanvirel:textures/entities/foo.png" and "textures/x" becomes
        // "lanvirel:textures/x.png"; an id that already has a namespace is used unchanged, with no
        // ".png" added.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // An id that already ends in .png is left as is, so "foo.png" becomes
        // "lanvirel:textures/entities/foo.png" rather than "foo.png.png".
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id += ".png";
        }
        ResourceLocation resolved = ResourceLocation.m_135820_(id);
        // If the built id yields null, the horrormothfixed texture is used, so this method never
        // returns null.
        return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/horrormothfixed.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SpiderMothSummonEntity animatable) {
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(SpiderMothSummonEntity animatable, long instanceId, AnimationState<SpiderMothSummonEntity> animationState) {
        // In preview mode the method returns before head tracking, whether or not the pose is
        // static.
        if (animatable.geckoPreviewActive()) {
            if (animatable.geckoPreviewStatic())
                // Reset every bone to its initial snapshot pose
                for (CoreGeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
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
            return;
        }
        // The head follows the look angles only when a bone named "head" exists and entity model
        // data is present.
        CoreGeoBone head = this.getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = (EntityModelData) animationState
                    .getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Degrees become radians by multiplying by pi/180, so a 90 degree pitch gives
                // about 1.5708.
                head.setRotX(entityData.headPitch() * 0.017453292F);
                head.setRotY(entityData.netHeadYaw() * 0.017453292F);
            }
        }
    }

    @Override
    public void handleAnimations(SpiderMothSummonEntity entity, long instanceId, AnimationState<SpiderMothSummonEntity> state) {
        // restore runs before GeckoLib applies keyframes, and the draw pose is applied afterwards
        // so it sits on top of the keyframed pose.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state);
        // The lookup returns null for a bone name the model does not have.
        AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> this.getBone(bone).orElse(null));
    }
}
