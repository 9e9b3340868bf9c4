// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Minecraft has fish classes between.
 */
public abstract class Pufferfish extends PathfinderMob {
	protected Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
		super(type, level);
	}
}
