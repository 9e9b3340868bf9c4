// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class TickRateManager {
	/**
	 * Never set here, so nothing freezes, unlike the host.
	 */
	private boolean frozen;

	public boolean runsNormally() {
		return !this.frozen;
	}

	public boolean isEntityFrozen(Entity entity) {
		// players and what they ride keep moving while the game is frozen
		return this.frozen && !(entity instanceof Player) && !(entity.getControllingPassenger() instanceof Player);
	}
}
