// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private final TickRateManager tickRateManager = new TickRateManager();
	private final ClientChunkCache chunkSource = new ClientChunkCache(this);

	public ClientLevel(ResourceKey<Level> dimension) {
		super(dimension, true);
	}

	public Iterable<Entity> entitiesForRendering() {
		return this.entities;
	}

	public TickRateManager tickRateManager() {
		return this.tickRateManager;
	}

	public ClientChunkCache getChunkSource() {
		return this.chunkSource;
	}

	// the client tick: each entity not riding (the local player too) ticks between the entity tick events, then its passengers
	public void tickEntities() {
		// Ticks entities even while the tick rate manager freezes the game; the real level skips
		// frozen entities.
		for (Entity entity : List.copyOf(this.entities))
			if (!entity.isRemoved() && entity.getVehicle() == null)
				this.tickNonPassenger(entity);
	}

	private void tickNonPassenger(Entity entity) {
		this.tickEntity(entity);
		for (Entity passenger : entity.getPassengers())
			if (!passenger.isRemoved())
				this.tickNonPassenger(passenger);
	}

	// the particle goes to the particle engine, which makes it through its type's provider
	@Override
	public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
		Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
	}
}
