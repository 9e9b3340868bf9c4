// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache.model;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normalVec) {
}
