// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public abstract class GeoModel<T extends GeoAnimatable> {
	public abstract Identifier getModelResource(GeoRenderState renderState);

	public abstract Identifier getTextureResource(GeoRenderState renderState);

	public abstract Identifier getAnimationResource(T animatable);

	public Identifier[] getAnimationResourceFallbacks(T animatable) {
		return new Identifier[] {getAnimationResource(animatable)};
	}

	public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState renderState) {
	}

	public Animation getBakedAnimation(T animatable, String name) {
		for (Identifier resource : getAnimationResourceFallbacks(animatable)) {
			BakedAnimations animations = resource == null ? null : GeckoLibResources.getBakedAnimations().cache().get(resource);
			if (animations != null && animations.getAnimation(name) != null)
				return animations.getAnimation(name);
		}
		return null;
	}

	public BakedGeoModel getBakedModel(Identifier location) {
		BakedGeoModel model = location == null ? null : GeckoLibResources.getBakedModels().cache().get(location);
		return model == null ? BakedGeoModel.MISSINGNO : model;
	}

	@SuppressWarnings("unchecked")
	public void handleAnimations(T animatable, long instanceId, GeoRenderState renderState) {
		AnimatableManager<T> manager = (AnimatableManager<T>) renderState.getGeckolibData(DataTickets.ANIMATABLE_MANAGER);
		if (manager == null) {
			manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
			renderState.addGeckolibData(DataTickets.ANIMATABLE_MANAGER, manager);
		}
		for (AnimationController<T> controller : manager.getAnimationControllers().values())
			controller.extractControllerState(animatable, renderState, manager, null, this);
	}
}
