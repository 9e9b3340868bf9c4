// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
}
