package net.lanvirel.client.renderer;

import java.util.Map;

import net.minecraft.world.entity.Entity;

/**
 * Renderers that can supply per-bone frames (origin plus {@code +X/+Y/+Z} basis)
 * for an entity at a given partial tick.
 */
public interface GeckoRendererBoneSource {
	/**
	 * Keys are bone names. An empty map is allowed.
	 */
	Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity entity, float partialTicks);
}
