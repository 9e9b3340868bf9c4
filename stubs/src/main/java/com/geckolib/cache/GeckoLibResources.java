// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache;

import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.model.BakedGeoModel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class GeckoLibResources {
	/**
	 * Never filled here, unlike the library, which loads these on resource reload.
	 */
	private static final Cache<BakedGeoModel> MODELS = new Cache<>(new HashMap<>());
	private static final Cache<BakedAnimations> ANIMATIONS = new Cache<>(new HashMap<>());

	private GeckoLibResources() {
	}

	public static Cache<BakedGeoModel> getBakedModels() {
		return MODELS;
	}

	public static Cache<BakedAnimations> getBakedAnimations() {
		return ANIMATIONS;
	}

	public record Cache<V>(Map<Identifier, V> cache) {
	}
}
