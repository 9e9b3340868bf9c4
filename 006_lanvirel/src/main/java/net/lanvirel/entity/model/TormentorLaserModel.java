/*
 * Supplies GeckoLib with the model, animation and texture locations for a TormentorLaserEntity and
 * poses its bones each frame. Model and animation files come from the entity subfolder when
 * GeckoLib has baked that file, else from the flat path. The texture comes from the entity's
 * texture string, and unset or "default" values become the invisible texture. While a preview is
 * active, head tracking is skipped. handleAnimations wraps the normal animation pass with a
 * restore call before it and a draw-pose step after it.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorLaserEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TormentorLaserModel extends GeoModel<TormentorLaserEntity> {
    private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/maggot.geo.json");
    private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/maggot.animation.json");
    private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/maggot.geo.json");
    private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/maggot.animation.json");

    @Override
    public ResourceLocation getModelResource(TormentorLaserEntity animatable) {
        // Checks the baked cache, so the flat path is used whenever the entity-folder model was
        // not loaded.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
            return MODEL_ENTITY;
        }
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(TormentorLaserEntity animatable) {
        String raw = animatable.getTexture();
        // The check ignores case, so "DEFAULT" and "Default Texture" also map to "invisible",
        // which then resolves to lanvirel:textures/entities/invisible.png.
        if(raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "invisible";
        // An id with a colon is used as given. A bare name goes under lanvirel:textures/entities/,
        // so "laser" becomes "lanvirel:textures/entities/laser.png". A name starting with
        // "textures/" only gets the namespace.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/")? raw : "textures/entities/" + raw);
        // ".png" is added only to ids built here, so "textures/beam" becomes
        // "lanvirel:textures/beam.png", while an id the entity gives with a colon is never
        // changed.
        if(!raw.contains(":") && !id.endsWith(".png")) id += ".png";
        // tryParse returns null for an invalid id; fall back to the invisible texture
        ResourceLocation resolved = ResourceLocation.m_135820_(id);
        return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/invisible.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TormentorLaserEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
            return ANIM_ENTITY;
        }
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(TormentorLaserEntity animatable, long instanceId, AnimationState<TormentorLaserEntity> animationState) {
		if (animatable.geckoPreviewActive()) {
			// A static preview puts every registered bone back to its initial snapshot. Bones with
			// no snapshot keep their current pose.
			if (animatable.geckoPreviewStatic()) {
				for (var bone : this.getAnimationProcessor().getRegisteredBones()) {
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
			// Returns for any active preview, static or not, so the head tracking below never runs
			// then.
			return;
		}
        CoreGeoBone maggotFullBone = this.getAnimationProcessor().getBone("MaggotFull");
        if (maggotFullBone != null) {
            EntityModelData entityData = (EntityModelData) animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Multiplying by 0.017453292 converts degrees to radians, so a 90 degree pitch
                // gives about 1.5708.
                maggotFullBone.setRotX(entityData.headPitch() * 0.017453292F);
                maggotFullBone.setRotY(entityData.netHeadYaw() * 0.017453292F);
            }
        }
    }

    @Override
    public void handleAnimations(TormentorLaserEntity entity, long instanceId, AnimationState<TormentorLaserEntity> state) {
        // Runs before the parent animation pass.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state);
        // Runs after the parent pass. The lookup gives null for a bone name the model lacks.
        AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> (GeoBone) this.getBone(bone).orElse(null));
    }
}
