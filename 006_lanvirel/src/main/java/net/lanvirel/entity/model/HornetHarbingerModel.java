/*
 * Supplies the GeckoLib model, texture and animation locations for the hornet harbinger, and
 * adjusts its bones each frame. The model and animation paths prefer the variant under the
 * "entity" subfolder when GeckoLib has baked it, and otherwise fall back to the flat path. The
 * texture comes from the entity's own string, which is turned into a location with defaults
 * applied. Each animation pass calls BonePoseSupport.restore, runs the normal keyframe pass, then
 * applies a draw pose. Custom animations either hold a preview at the initial pose or turn the
 * head toward the look angles.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.HornetHarbingerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class HornetHarbingerModel extends GeoModel<HornetHarbingerEntity> {
	private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/hornet.geo.json");
	private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/hornet.animation.json");
	private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/hornet.geo.json");
	private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/hornet.animation.json");

	@Override
	public ResourceLocation getModelResource(HornetHarbingerEntity object) {
		// The baked cache is keyed by location, so this check picks whichever of the two geo files
		// was actually loaded.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(HornetHarbingerEntity object) {
		String raw = object.getTexture();
		
		// A null or blank value, or either "default" spelling in any letter case, maps to the
		// built-in texture name.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "hornetharbinger";
		}
		
		// Raw values with a namespace are used as given, with no ".png" added. Others get
		// "lanvirel:" and, unless they start with "textures/", "textures/entities/". So
		// "hornetharbinger" becomes "lanvirel:textures/entities/hornetharbinger.png".
		String id = raw.contains(":") ? raw : ("lanvirel:" + (raw.startsWith("textures/") ? raw : ("textures/entities/" + raw)));
		if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
		ResourceLocation resolved = ResourceLocation.m_135820_(id);
		// If parsing gives null, this falls back to the built-in texture so the renderer never
		// receives null.
		return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/hornetharbinger.png");
	}

	@Override
	public ResourceLocation getAnimationResource(HornetHarbingerEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(HornetHarbingerEntity entity, long instanceId, AnimationState<HornetHarbingerEntity> animationState) {
		// In preview mode the method returns before head tracking, and only a static preview also
		// resets the bones.
		if (entity.geckoPreviewActive()) {
			if (entity.geckoPreviewStatic()) {
				for (software.bernie.geckolib.core.animatable.model.CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					software.bernie.geckolib.core.state.BoneSnapshot initial = bone.getInitialSnapshot();
					// A bone with no initial snapshot keeps whatever pose it already has.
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
		CoreGeoBone head = getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData em = (EntityModelData) animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (em != null) {
				// Look angles arrive in degrees, and multiplying by π/180 gives radians, so a
				// pitch of 90 becomes about 1.571.
				head.setRotX(em.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(em.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(HornetHarbingerEntity entity, long instanceId, AnimationState<HornetHarbingerEntity> state) {
		// Restore runs before the keyframe pass, and the draw pose runs after it, so the draw pose
		// works on that pass's result.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state);
		// The lookup yields null for any bone name the model lacks.
		AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), boneName -> this.getBone(boneName).orElse(null));
	}
}
