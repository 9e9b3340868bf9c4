/*
 * Spawns a crab constrictor in the shared test server's overworld and kills it through
 * LanvirelStart.onNextTick, as a command would. It then checks that the crab is dead and that the
 * level recorded a bubble-pop particle.
 */
package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.lanvirel.LanvirelStart;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;

import org.junit.jupiter.api.Test;

class KillTest {
	/**
	 * Reading LOADER while this class initializes makes LanvirelStart run its static
	 * initialization before any test.
	 */
	static final Object START = LanvirelStart.LOADER;

	@Test
	void aKilledCrabGetsPastItsCapDiesAndBursts() {
		MinecraftServer server = LanvirelStart.server();
		ServerLevel level = server.overworld();
		CrabConstrictorEntity crab = LanvirelModEntities.CRAB_CONSTRICTOR.get().create(level, EntitySpawnReason.COMMAND);
		level.addFreshEntity(crab);
		// what the kill command does, on the server thread
		LanvirelStart.onNextTick(server, () -> crab.kill(level));
		assertTrue(crab.isDeadOrDying());
		assertTrue(level.particles.stream().anyMatch(p -> p.particle() == ParticleTypes.BUBBLE_POP));
	}
}
