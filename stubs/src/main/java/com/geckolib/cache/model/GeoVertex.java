// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache.model;

public record GeoVertex(float posX, float posY, float posZ, float texU, float texV) {
}
