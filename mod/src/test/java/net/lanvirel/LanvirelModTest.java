/*
 * Checks, after one mod start, that every deferred register reached its game registry, that an
 * entity gets its attributes, that a client payload changes the player's data on the server, and
 * how queued server work waits for ticks.
 */
package net.lanvirel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModFeatures;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModMenus;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.init.LanvirelModTabs;
import net.lanvirel.network.LanvirelModVariables;
import net.lanvirel.network.PowerBindMessage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;

class LanvirelModTest {
	/**
	 * Reading LOADER forces LanvirelStart's static initializer, so the mod is loaded once before
	 * any test method runs.
	 */
	static final Object START = LanvirelStart.LOADER;

	/**
	 * Fails with the registry key as its message if nothing was registered, then requires each
	 * holder's object to be the very instance the game registry holds under its id.
	 */
	private static void assertFilled(DeferredRegister<?> register, Registry<?> registry) {
		assertFalse(register.getEntries().isEmpty(), registry.key().toString());
		register.getEntries().forEach(holder -> assertSame(registry.getValue(holder.getId()), holder.get()));
	}

	@Test
	void startFillsRegistriesAndRunsPayloadsAndQueuedWork() {
		assertFilled(LanvirelModItems.REGISTRY, BuiltInRegistries.ITEM);
		assertFilled(LanvirelModBlocks.REGISTRY, BuiltInRegistries.BLOCK);
		assertFilled(LanvirelModEntities.REGISTRY, BuiltInRegistries.ENTITY_TYPE);
		assertFilled(LanvirelModMobEffects.REGISTRY, BuiltInRegistries.MOB_EFFECT);
		assertFilled(LanvirelModParticleTypes.REGISTRY, BuiltInRegistries.PARTICLE_TYPE);
		assertFilled(LanvirelModMenus.REGISTRY, BuiltInRegistries.MENU);
		assertFilled(LanvirelModFeatures.REGISTRY, BuiltInRegistries.FEATURE);
		assertFilled(LanvirelModTabs.REGISTRY, BuiltInRegistries.CREATIVE_MODE_TAB);

		MinecraftServer server = LanvirelStart.server();
		// entity types come with their attributes
		SpiderLurkerEntity lurker = LanvirelModEntities.SPIDER_LURKER.get().create(server.overworld(), EntitySpawnReason.COMMAND);
		assertEquals(15.0, lurker.getMaxHealth(), 1e-6);
		assertEquals(4.0, lurker.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);

		// a payload registered at start reaches its handler: the client's goes to its player on the server
		ServerPlayer player = LanvirelStart.player(server, server.overworld());
		LanvirelStart.connect(player);
		// The disconnect sits in finally so the client does not stay connected if sending fails.
		try {
			ClientPacketDistributor.sendToServer(new PowerBindMessage(0));
			// One server tick handles the payload sent just before.
			server.tick();
		} finally {
			LanvirelStart.disconnect();
		}
		assertTrue(player.getData(LanvirelModVariables.PLAYER_VARIABLES).power_press);

		// queued server work runs after its ticks, on the server thread only
		AtomicInteger runs = new AtomicInteger();
		LanvirelMod.queueServerWork(1, runs::incrementAndGet);
		// Trace: the tick inside onNextTick and the next one run nothing, the third tick since
		// queueing runs exactly one task, and a fourth still leaves the count at 1.
		LanvirelStart.onNextTick(server, () -> LanvirelMod.queueServerWork(3, runs::incrementAndGet));
		server.tick();
		assertEquals(0, runs.get());
		server.tick();
		assertEquals(1, runs.get());
		server.tick();
		assertEquals(1, runs.get());
	}
}
