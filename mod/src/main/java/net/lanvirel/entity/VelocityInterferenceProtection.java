package net.lanvirel.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Lets the rider's client protect a ridden entity's velocity for a while. */
public interface VelocityInterferenceProtection {
	/** Duration is in game ticks, clamped to 0..12000. */
	static void protect(Entity entity, double durationTicks) {
		// Only the side that simulates this entity on the client acts; elsewhere this is a no-op.
		if (entity == null || !entity.level().isClientSide() || !entity.isLocalInstanceAuthoritative())
			return;
		if (!(entity.getControllingPassenger() instanceof Player player) || !(entity instanceof VelocityInterferenceProtection target))
			return;
		// Rounded to the nearest tick; NaN or infinity gives 0.
		int duration = Double.isFinite(durationTicks) ? (int) Math.min(12000, Math.max(0, Math.round(durationTicks))) : 0;
		target.geckoProtectVelocity(player.getId(), entity.tickCount, duration);
	}

	void geckoProtectVelocity(int playerEntityId, int returnTick, int returnDurationTicks);
}
