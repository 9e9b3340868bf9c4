// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;

import net.minecraft.resources.Identifier;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends DefaultedGeoModel<T> {
	public DefaultedEntityGeoModel(Identifier assetSubpath) {
		super(assetSubpath);
	}

	@Override
	protected String subtype() {
		return "entity";
	}
}
