/*
 * Gives the drone its GeckoLib model, animation and texture locations and poses its bones each
 * frame. It prefers resources from the "patreon_reskin" profile, first in the entity folder and
 * then in the flat folder, keeping each only if GeckoLib has baked it; otherwise it falls back to
 * the shared antgiant files. The texture string is turned into a lanvirel id. Animation passes are
 * wrapped by restoring saved bone poses before and applying the grounded draw pose after.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.AntArsonistDroneEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class AntArsonistDroneModel extends GeoModel<AntArsonistDroneEntity> {
	private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/antgiant.geo.json");
	private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/antgiant.animation.json");
	private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/antgiant.geo.json");
	private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/antgiant.animation.json");

	/**
	 * The profile entity path, the profile flat path and MODEL_ENTITY are each tried against the
	 * baked cache. MODEL_FLAT is the final answer with no check, so a location is always returned.
	 */
	@Override
	public ResourceLocation getModelResource(AntArsonistDroneEntity animatable) {
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) return selected;
		selected = profileResource(animatable.getModelProfile(), "model", true);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) return selected;
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(AntArsonistDroneEntity animatable) {
		String raw = animatable.getTexture();
		// Only the exact name "antalate" is replaced by the profile's texture. Other names pass
		// through.
		if (raw.equals("antalate")) raw = animatable.profileTexture(raw);
		// An absent, blank or "default"/"default texture" name, compared ignoring case, resets to
		// antalate.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "antalate";
		// Examples: "antred" becomes "lanvirel:textures/entities/antred.png" and "textures/x"
		// becomes "lanvirel:textures/x.png". An id containing ":" is used unchanged, with no ".png"
		// added.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
		ResourceLocation resolved = ResourceLocation.m_135820_(id);
		// A null result from the id falls back to the built-in antalate texture.
		return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/antalate.png");
	}

	@Override
	public ResourceLocation getAnimationResource(AntArsonistDroneEntity animatable) {
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) return selected;
		selected = profileResource(animatable.getModelProfile(), "animation", true);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) return selected;
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(AntArsonistDroneEntity animatable, long instanceId, AnimationState<AntArsonistDroneEntity> animationState) {
		// During a preview, head tracking is skipped. A static preview also puts each registered
		// bone back to its initial snapshot.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
				for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
					BoneSnapshot p = bone.getInitialSnapshot();
					if (p != null) {
						bone.setRotX(p.getRotX()); bone.setRotY(p.getRotY()); bone.setRotZ(p.getRotZ());
						bone.setPosX(p.getOffsetX()); bone.setPosY(p.getOffsetY()); bone.setPosZ(p.getOffsetZ());
						bone.setScaleX(p.getScaleX()); bone.setScaleY(p.getScaleY()); bone.setScaleZ(p.getScaleZ());
					}
				}
			}
			return;
		}
		CoreGeoBone head = getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Degrees are converted to radians by pi/180. For example, a net head yaw of 45
				// degrees becomes about 0.785.
				head.setRotX(entityData.headPitch() * 0.017453292F);
				head.setRotY(entityData.netHeadYaw() * 0.017453292F);
			}
		}
	}

	/**
	 * Examples: "lanvirel:animations/entity/termite.animation.json", and flat
	 * "lanvirel:animations/termite.animation.json".
	 */
	private static final ResourceLocation PROFILE_MODEL_0 = profileIdentifier("termite.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_0 = profileIdentifier("termite.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_0 = profileIdentifier("termite.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_0 = profileIdentifier("termite.animation.json", "animation", true);

	/**
	 * Only "patreon_reskin" maps to the termite ids. Other profiles return null, so the callers
	 * fall through to antgiant. A kind other than "model" counts as an animation.
	 */
	private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
		switch (profile) {
			case "patreon_reskin": return kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0) : (flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0);
			default: return null;
		}
	}

	private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
		if (raw == null || raw.isBlank()) return null;
		raw = raw.trim();
		// Ids that already name a namespace are parsed unchanged.
		if (raw.contains(":")) return ResourceLocation.m_135820_(raw);
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		// For example, "termite.geo.json" as a non-flat model becomes
		// "geo/entity/termite.geo.json". Flat drops "entity/", and a mismatched suffix is replaced
		// to suit the kind.
		String path = (kind.equals("model") ? "geo/" : "animations/") + (flat ? "" : "entity/") + base + (kind.equals("model") ? ".geo.json" : ".animation.json");
		return ResourceLocation.m_135820_("lanvirel:" + path);
	}

	@Override
	public void handleAnimations(AntArsonistDroneEntity entity, long instanceId, AnimationState<AntArsonistDroneEntity> state) {
		// The restore runs before the base animation pass, and the ground draw pose runs after it,
		// with the partial tick and a bone-name lookup that gives null when a bone is absent.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state);
		AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> getBone(bone).orElse(null));
	}
}
