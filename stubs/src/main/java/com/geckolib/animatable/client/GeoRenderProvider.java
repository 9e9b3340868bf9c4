// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.animatable.client;

import com.geckolib.renderer.GeoItemRenderer;

public interface GeoRenderProvider {
	default GeoItemRenderer<?> getGeoItemRenderer() {
		return null;
	}
}
