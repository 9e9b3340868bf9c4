// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.multiplayer;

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
}
