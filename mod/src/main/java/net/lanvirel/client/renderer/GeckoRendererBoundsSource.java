/*
 * Declares a way for a type to supply an entity's default bounds as doubles.
 */
package net.lanvirel.client.renderer;

import net.minecraft.world.entity.Entity;

public interface GeckoRendererBoundsSource {
    double[] geckoRendererDefaultBounds(Entity entity);
}
