// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.renderer.internal;

import com.geckolib.renderer.base.GeoRenderState;

public class GeckolibItemSpecialRenderer {
	public record RenderData<R extends GeoRenderState>(R renderState) {
	}
}
