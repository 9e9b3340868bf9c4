// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
	@Override
	default double getTick(Object entity) {
		return entity instanceof net.minecraft.world.entity.Entity e ? e.tickCount : 0;
	}
}
