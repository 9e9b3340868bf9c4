// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.animatable;

import com.geckolib.animatable.client.GeoRenderProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.Item;

public interface GeoItem extends GeoAnimatable {
	List<Item> SYNCED_ANIMATABLES = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Only lists Items here; GeckoLib registers any animatable for network syncing.
	 */
	static void registerSyncedAnimatable(GeoAnimatable animatable) {
		if (animatable instanceof Item item)
			SYNCED_ANIMATABLES.add(item);
	}

	default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
	}
}
