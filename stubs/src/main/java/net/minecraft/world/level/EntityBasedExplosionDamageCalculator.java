// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/**
 * Source unused here; the game consults it.
 */
public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
	private final Entity source;

	public EntityBasedExplosionDamageCalculator(Entity source) {
		this.source = source;
	}
}
