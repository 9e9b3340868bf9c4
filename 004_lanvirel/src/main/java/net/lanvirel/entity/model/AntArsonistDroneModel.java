package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseModel;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.AntArsonistDroneEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class AntArsonistDroneModel extends GeoModel<AntArsonistDroneEntity> implements BonePoseModel {
	private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/antgiant.geo.json");
	private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/antgiant.animation.json");
	private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/antgiant.geo.json");
	private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/antgiant.animation.json");

	@Override
	public ResourceLocation getModelResource(AntArsonistDroneEntity animatable) {
		// Order is the profile's "entity/" path, then its flat path, then MODEL_ENTITY. Each is
		// used only if already baked, and MODEL_FLAT is returned unchecked.
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "model", true);
		if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected))
			return selected;
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(AntArsonistDroneEntity animatable) {
		String raw = animatable.getTexture();
		// The profile texture replaces only the stock "antalate" name; any other texture set on
		// the entity is kept.
		if (raw.equals("antalate")) raw = animatable.profileTexture(raw);
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "antalate";
		// Ids with a namespace pass through untouched. Otherwise "bar" maps to
		// "lanvirel:textures/entities/bar.png", and "textures/y" maps to "lanvirel:textures/y.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
		ResourceLocation resolved = ResourceLocation.tryParse(id);
		// An id that tryParse rejects resolves to the default texture instead of null.
		return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/antalate.png");
	}

	@Override
	public ResourceLocation getAnimationResource(AntArsonistDroneEntity animatable) {
		ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected))
			return selected;
		selected = profileResource(animatable.getModelProfile(), "animation", true);
		if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected))
			return selected;
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(AntArsonistDroneEntity animatable, long instanceId, AnimationState<AntArsonistDroneEntity> animationState) {
		// Preview mode skips head tracking. A static preview also resets every bone to its initial
		// snapshot.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic())
				for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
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
		CoreGeoBone head = getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Converts degrees to radians; a yaw of 45 gives about 0.7854.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	private static final ResourceLocation PROFILE_MODEL_0 = profileIdentifier("termite.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_0 = profileIdentifier("termite.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_0 = profileIdentifier("termite.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_0 = profileIdentifier("termite.animation.json", "animation", true);

	/**
	 * Only "patreon_reskin" maps to the termite files here. A null profile throws in the String
	 * switch.
	 */
	private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
		return switch (profile) {
			case "patreon_reskin" -> kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0) : (flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0);
			default -> null;
		};
	}

	// Builds an lanvirel resource path for a model or animation file, with or without the "entity/" subfolder
	private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
		if (raw == null || raw.isBlank()) return null;
		raw = raw.trim();
		if (raw.contains(":")) return ResourceLocation.tryParse(raw);
		// An input with either suffix ends up with the one for the given kind. With
		// "termite.animation.json", "animation" and flat true, this gives
		// "lanvirel:animations/termite.animation.json".
		String base = raw.replace(".geo.json", "").replace(".animation.json", "");
		String path = (kind.equals("model") ? "geo/" : "animations/") + (flat ? "" : "entity/") + base + (kind.equals("model") ? ".geo.json" : ".animation.json");
		return ResourceLocation.tryParse("lanvirel:" + path);
	}

	@Override
	public void geckoRendererApplyPose(Entity raw) {
		// Entities of any other type are ignored. Bone names not found in this model resolve to
		// null.
		if (raw instanceof AntArsonistDroneEntity entity) BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
	}
}
