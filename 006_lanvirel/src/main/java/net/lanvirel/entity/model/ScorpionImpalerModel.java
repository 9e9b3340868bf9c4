/*
 * Supplies GeckoLib with the geometry, animation and texture locations for ScorpionImpalerEntity.
 * Geometry and animations prefer the entity/ subfolder when it is baked, and the texture comes
 * from the entity's texture string. Each frame, handleAnimations restores poses, runs GeckoLib's
 * animation and then applies a draw pose, while setCustomAnimations only freezes bones at rest
 * during a static preview.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.ScorpionImpalerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public class ScorpionImpalerModel extends GeoModel<ScorpionImpalerEntity> {

	/**
	 * Each asset has two candidate locations, one under an entity/ subfolder and one flat, and the
	 * getters below choose between each pair.
	 */
	private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/scorpion_impaler.geo.json");
	private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/scorpion_impaler.animation.json");
	private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/scorpion_impaler.geo.json");
	private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/scorpion_impaler.animation.json");

	@Override
	public ResourceLocation getModelResource(ScorpionImpalerEntity animatable) {
		// When the subfolder model is absent from the baked cache, the flat path is returned
		// without checking that it exists.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
			return MODEL_ENTITY;
		}
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(ScorpionImpalerEntity animatable) {
		String raw = animatable.getTexture();
		// A missing or "default"-style value, compared ignoring case, falls back to
		// scorpion_impaler, which resolves to lanvirel:textures/entities/scorpion_impaler.png.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "scorpion_impaler";
		}
		// "foo" resolves to "lanvirel:textures/entities/foo.png". Namespaced ids are kept as given,
		// with no .png appended.
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// A path such as "textures/misc/spike" gains only the namespace and the .png suffix.
		if (!raw.contains(":") && !id.endsWith(".png")) {
			id = id + ".png";
		}
		ResourceLocation resolved = ResourceLocation.m_135820_(id);
		// A null parse result is replaced by the default texture location.
		return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/scorpion_impaler.png");
	}

	@Override
	public ResourceLocation getAnimationResource(ScorpionImpalerEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
			return ANIM_ENTITY;
		}
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(ScorpionImpalerEntity animatable, long instanceId, AnimationState<ScorpionImpalerEntity> animationState) {
		// Outside a preview, no bone is changed here. In a static preview, each registered bone
		// with an initial snapshot is set back to its rest rotation, offset and scale.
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
	}

	@Override
	public void handleAnimations(ScorpionImpalerEntity entity, long instanceId, AnimationState<ScorpionImpalerEntity> state) {
		// Order matters: the restore comes before GeckoLib's pass and the draw pose after it, with
		// missing bone names looked up as null.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state);
		AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> (GeoBone) getBone(bone).orElse(null));
	}
}
