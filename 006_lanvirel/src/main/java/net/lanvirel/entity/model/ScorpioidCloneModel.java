/*
 * Supplies GeckoLib with the geometry, animation and texture locations for ScorpioidCloneEntity
 * and adjusts its bones each frame. Geometry and animations come from an entity/ subfolder when
 * GeckoLib has baked them there, and from the flat path otherwise. The texture comes from the
 * entity's own texture string. handleAnimations wraps GeckoLib's animation pass between a pose
 * restore and a draw-pose step, and setCustomAnimations either holds the model at rest during a
 * static preview or turns the head to follow the entity's look angles.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpioidCloneEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class ScorpioidCloneModel extends GeoModel<ScorpioidCloneEntity> {

	private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/scorpioidbloodluster.animation.json");
	private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/scorpioidbloodluster.geo.json");
	private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/scorpioidbloodluster.animation.json");

	@Override
	public ResourceLocation getModelResource(ScorpioidCloneEntity animatable) {
		// Only the subfolder model is checked against the baked cache; the flat model is returned
		// unchecked as the fallback.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
			return MODEL_ENTITY;
		}
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(ScorpioidCloneEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, "default" or "default texture" in any letter case selects the built-in
		// name, so "Default" ends as lanvirel:textures/entities/scorpioidbloodluster.png.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "scorpioidbloodluster";
		}
		// Bare names gain the lanvirel namespace and folder: "foo" becomes
		// "lanvirel:textures/entities/foo.png" and "textures/x" becomes "lanvirel:textures/x.png". Ids
		// containing a colon pass through unchanged.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Checking the suffix first keeps "foo.png" from becoming "foo.png.png".
		if (!raw.contains(":") && !id.endsWith(".png")) {
			id = id + ".png";
		}
		ResourceLocation resolved = ResourceLocation.m_135820_(id);
		// If parsing yields null, the default texture path is used instead.
		return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/scorpioidbloodluster.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ScorpioidCloneEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
			return ANIM_ENTITY;
		}
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ScorpioidCloneEntity animatable, long instanceId, AnimationState<ScorpioidCloneEntity> animationState) {
		// Any preview returns before head tracking. A static preview also resets every registered
		// bone that has an initial snapshot to its rest rotation, offset and scale, and bones
		// without a snapshot keep their pose.
		if (animatable.geckoPreviewActive()) {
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
			return;
		}
		CoreGeoBone head = getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Entity data gives angles in degrees, but bones take radians, so a pitch of 90
				// becomes about 1.571.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(ScorpioidCloneEntity entity, long instanceId, AnimationState<ScorpioidCloneEntity> state) {
		// The restore runs before GeckoLib animates this frame and the draw pose runs after, so
		// the draw pose acts on the animated bones; an unknown bone name maps to null rather than
		// throwing.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state);
		AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> (GeoBone) getBone(bone).orElse(null));
	}
}
