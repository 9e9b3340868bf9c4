/*
 * Guards client-side particle emission. claim checks the client and the source, then asks one
 * shared gate, keyed on world, source, emitter name and game time, whether the emitter may fire.
 * spawn adds one particle to the current client world.
 */
package net.lanvirel.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

public final class RenderParticleSupport {
	private RenderParticleSupport() {
	}

	/**
	 * One gate instance is shared by every caller, so claims from all emitters go through the same
	 * state.
	 */
	private static final RenderParticleGate GATE = new RenderParticleGate();

	public static boolean claim(Entity source, String emitter, boolean oncePerTick) {
		var client = Minecraft.getInstance();
		var world = client.level;
		// Refuses while no world is loaded, while the game is paused, or when called from a thread
		// other than the client thread.
		if (world == null || client.isPaused() || !client.isSameThread())
			return false;
		// A null source is allowed and passed on to the gate; a source in another level, or one
		// already removed, is refused.
		if (source != null && (source.level() != world || source.isRemoved()))
			return false;
		return GATE.claim(world, source, emitter, world.getGameTime(), oncePerTick);
	}

	public static void spawn(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {
		var client = Minecraft.getInstance();
		var world = client.level;
		// A null particle, a missing world, an off-thread call, or any NaN or infinite coordinate
		// or velocity drops the particle silently.
		if (world != null && client.isSameThread() && particle != null && Double.isFinite(x)
				&& Double.isFinite(y) && Double.isFinite(z) && Double.isFinite(vx) && Double.isFinite(vy)
				&& Double.isFinite(vz))
			world.addParticle(particle, x, y, z, vx, vy, vz);
	}
}
