// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
	private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
	private final List<Particle> particles = new ArrayList<>();
	private final RandomSource random = RandomSource.create();

	public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
		this.providers.put(type, provider);
	}

	@SuppressWarnings("unchecked")
	public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		ParticleProvider<T> provider = (ParticleProvider<T>) this.providers.get(options.getType());
		if (provider == null)
			return null;
		Particle particle = provider.createParticle(options, Minecraft.getInstance().level, x, y, z, xSpeed, ySpeed, zSpeed, this.random);
		// A created particle joins the list at once in this stub, while Minecraft queues new
		// particles and adds them on its next tick.
		if (particle != null)
			this.particles.add(particle);
		return particle;
	}

	public List<Particle> getParticles() {
		return this.particles;
	}

	public void tick() {
		for (Particle particle : new ArrayList<>(this.particles)) {
			particle.tick();
			if (!particle.isAlive())
				this.particles.remove(particle);
		}
	}
}
