/*
 * Supplies GeckoLib with the geometry, animation and texture locations for a LongLegsFlyEntity and
 * adjusts its bones each frame. Geometry and animation each use the entity-folder resource when
 * GeckoLib's baked cache holds it, and otherwise the flat-path one. The texture comes from the
 * entity's texture string, with blank or "default" values mapped to cranefly. Each frame,
 * handleAnimations calls BonePoseSupport.restore, runs GeckoLib's standard pass, then hands a bone
 * lookup to AnimationGroundSupport.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.AnimationGroundSupport;
import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.LongLegsFlyEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class LongLegsFlyModel extends GeoModel<LongLegsFlyEntity> {
	private static final ResourceLocation MODEL_ENTITY = new ResourceLocation("lanvirel", "geo/entity/longlegsfly.geo.json");
	private static final ResourceLocation ANIM_ENTITY = new ResourceLocation("lanvirel", "animations/entity/longlegsfly.animation.json");
	private static final ResourceLocation MODEL_FLAT = new ResourceLocation("lanvirel", "geo/longlegsfly.geo.json");
	private static final ResourceLocation ANIM_FLAT = new ResourceLocation("lanvirel", "animations/longlegsfly.animation.json");

	@Override
	public ResourceLocation getModelResource(LongLegsFlyEntity animatable) {
		// Checks the baked cache by key, so the entity-folder geometry is used only once GeckoLib
		// has loaded it; the flat path is returned without any such check.
		if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) {
			return MODEL_ENTITY;
		}
		return MODEL_FLAT;
	}

	@Override
	public ResourceLocation getTextureResource(LongLegsFlyEntity animatable) {
		String raw = animatable.getTexture();
		// Null, blank, "default" and "default texture" (any case) all become cranefly, which
		// resolves to lanvirel:textures/entities/cranefly.png.
		if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
			raw = "cranefly";
		}
		// Ids with a colon pass through unchanged and get no ".png"; "web" becomes
		// "lanvirel:textures/entities/web.png", "textures/x" becomes "lanvirel:textures/x.png".
		String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Tests raw rather than id, so "web.png" keeps its single extension.
		if (!raw.contains(":") && !id.endsWith(".png")) {
			id = id + ".png";
		}
		ResourceLocation resolved = ResourceLocation.m_135820_(id);
		// A null result falls back to the cranefly texture.
		return resolved != null ? resolved : ResourceLocation.m_135820_("lanvirel:textures/entities/cranefly.png");
	}

	@Override
	public ResourceLocation getAnimationResource(LongLegsFlyEntity animatable) {
		if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) {
			return ANIM_ENTITY;
		}
		return ANIM_FLAT;
	}

	@Override
	public void setCustomAnimations(LongLegsFlyEntity animatable, long instanceId, AnimationState<LongLegsFlyEntity> animationState) {
		// In preview mode head tracking is skipped; a static preview also resets each registered
		// bone that has an initial snapshot to its rest rotation, offset and scale.
		if (animatable.geckoPreviewActive()) {
			if (animatable.geckoPreviewStatic()) {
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
			}
			return;
		}
		CoreGeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			if (entityData != null) {
				// Pitch and yaw come in degrees; multiplying by π/180 gives radians, so 90 becomes
				// about 1.5708.
				head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
				head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
			}
		}
	}

	@Override
	public void handleAnimations(LongLegsFlyEntity entity, long instanceId, AnimationState<LongLegsFlyEntity> state) {
		// Restore runs before the standard pass and the draw pose after it; the lambda maps a bone
		// name to the bone, or null when absent.
		BonePoseSupport.restore();
		super.handleAnimations(entity, instanceId, state);
		AnimationGroundSupport.applyAnimatedDrawPose(entity, state.getPartialTick(), bone -> getBone(bone).orElse(null));
	}
}
