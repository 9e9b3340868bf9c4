/*
 * Resolves the GeckoLib model, animation and texture for the third-tier tormentor and adjusts its
 * bones each frame. The model and animation use the entity-subfolder file when GeckoLib has baked
 * it, and otherwise the flat path. Texture ids are built from the entity's texture string, with
 * tormentort3 as the default.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorT3Entity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public class TormentorT3Model extends GeoModel<TormentorT3Entity> {
	private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel",
			"geo/entity/tormentor_t3.geo.json");
	private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel",
			"animations/entity/tormentor_t3.animation.json");
	private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel",
			"geo/tormentor_t3.geo.json");
	private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel",
			"animations/tormentor_t3.animation.json");

	@Override
	public ResourceLocation getModelResource(TormentorT3Entity animatable) {
		if (software.bernie.geckolib.cache.GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY))
			return MODEL_ENTITY;
		// The flat path is returned without a cache check.
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(TormentorT3Entity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, or either "default" spelling in any case selects the tormentort3 texture.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default")
				|| raw.equalsIgnoreCase("default texture"))
			raw = "tormentort3";
		// "skin" becomes "lanvirel:textures/entities/skin.png". Namespaced ids are used verbatim and
		// get no ".png".
		String id = raw.contains(":") ? raw
				: "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// "textures/x" becomes "lanvirel:textures/x.png", while "skin.png" keeps its single
		// suffix.
		if (!raw.contains(":") && !id.endsWith(".png"))
			id = id + ".png";
		ResourceLocation resolved = ResourceLocation.m_135820_(id);
		// A null parse result falls back to the default T3 texture.
		return resolved != null ? resolved
				: ResourceLocation.m_135820_("lanvirel:textures/entities/tormentort3.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TormentorT3Entity animatable) {
		if (software.bernie.geckolib.cache.GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY))
			return ANIM_ENTITY;
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(TormentorT3Entity animatable, long instanceId,
			AnimationState<TormentorT3Entity> animationState) {
		// Bones change only in an active preview. When that preview is static, each registered
		// bone with an initial snapshot is reset to that snapshot's rotation, offset and scale,
		// and bones without one are skipped.
		if (!animatable.geckoPreviewActive())
			return;
		if (animatable.geckoPreviewStatic()) {
			for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
				BoneSnapshot snapshot = bone.getInitialSnapshot();
				if (snapshot == null)
					continue;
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

	@Override
	public void handleAnimations(TormentorT3Entity entity, long instanceId,
			AnimationState<TormentorT3Entity> state) {
		// Poses are restored before GeckoLib animates, and the draw pose is applied afterwards on
		// this frame's bones. The lookup passes null for a bone name the model lacks.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state);
		AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(),
				bone -> (GeoBone) this.getBone(bone).orElse(null));
	}
}
