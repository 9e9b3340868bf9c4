// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
	/**
	 * Steers straight like the base, with no ground path finding.
	 */
	public GroundPathNavigation(Mob mob, Level level) {
		super(mob, level);
	}
}
