/*
 * Declares a way for a type to name an entity's texture string at a partial tick.
 */
package net.lanvirel.client.renderer;

import net.minecraft.world.entity.Entity;

public interface GeckoRendererTextureSource {
    String geckoRendererTexture(Entity entity, float partialTick);
}
