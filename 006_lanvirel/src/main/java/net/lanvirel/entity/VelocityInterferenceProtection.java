package net.lanvirel.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Implemented by entities that can protect their velocity from interference while a player rides them.
 */
public interface VelocityInterferenceProtection {
	// Client side only; the duration is clamped to 0..12000 ticks
	static void protect(Entity entity, double protectionTicks) {
		// All conditions must hold: a non-null entity, client side, the m_6109_ check, a Player
		// from m_146895_, and this interface.
		if (entity != null && entity.m_9236_().m_5776_() && entity.m_6109_()
				&& entity.m_146895_() instanceof Player player
				&& entity instanceof VelocityInterferenceProtection protection) {
			// NaN and infinities become 0. Math.round rounds halves up, so 2.5 gives 3, -5 gives 0
			// and 20000 gives 12000.
			int ticks = Double.isFinite(protectionTicks)
					? (int) Math.min(12000L, Math.max(0L, Math.round(protectionTicks)))
					: 0;
			protection.geckoProtectVelocity(player.m_19879_(), entity.f_19797_, ticks);
		}
	}

	void geckoProtectVelocity(int playerId, int currentTick, int durationTicks);
}
