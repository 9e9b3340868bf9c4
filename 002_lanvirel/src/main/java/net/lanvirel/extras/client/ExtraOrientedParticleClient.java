/*
 * Registers a client particle provider for the oriented-particle wrapper type. The provider spawns
 * the wrapped simple particle at the given position and velocity, then passes the wrapper's yaw,
 * pitch and roll to that particle if it implements the Facing interface.
 */
package net.lanvirel.extras.client;

import net.lanvirel.extras.ExtraOrientedParticle;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

public final class ExtraOrientedParticleClient {
	private ExtraOrientedParticleClient() {
	}

	public static void register() {
		// The cast selects the ParticleProvider overload of register for the method reference.
		ParticleProviderRegistry.getInstance().register(ExtraOrientedParticle.TYPE, (ParticleProvider<ExtraOrientedParticle>) ExtraOrientedParticleClient::create);
	}

	// Spawns the wrapped particle through the engine and orients it; the wrapper itself produces no particle.
	private static Particle create(ExtraOrientedParticle options, ClientLevel level, double x, double y, double z, double dx, double dy, double dz, RandomSource random) {
		if (options.particle() instanceof SimpleParticleType type) {
			Particle particle = Minecraft.getInstance().particleEngine.createParticle(type, x, y, z, dx, dy, dz);
			// Particles that do not implement Facing keep the orientation they spawn with.
			if (particle instanceof ExtraOrientedParticle.Facing facing) {
				facing.extraTriggersSetFacing(options.yaw(), options.pitch(), options.roll());
			}
		}
		return null;
	}
}
