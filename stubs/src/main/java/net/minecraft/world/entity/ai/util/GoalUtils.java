// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;

public class GoalUtils {
	public static boolean hasGroundPathNavigation(Mob mob) {
		return mob.getNavigation() instanceof GroundPathNavigation;
	}
}
