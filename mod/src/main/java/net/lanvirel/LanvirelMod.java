/*
 * Entry point of the mod. The constructor attaches every deferred register and the common config
 * to the mod bus and subscribes the instance to the game bus. The class also keeps two pieces of
 * static state. One is a list of network message registrations, filled by addNetworkMessage and
 * replayed into the payload registrar when that event fires. The other is a queue of delayed
 * server actions that tick counts down and runs after every server tick.
 */
package net.lanvirel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModFeatures;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModMenus;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.init.LanvirelModSounds;
import net.lanvirel.init.LanvirelModTabs;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.util.thread.SidedThreadGroups;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("lanvirel")
public class LanvirelMod {
	public static final Logger LOGGER = LoggerFactory.getLogger(LanvirelMod.class);
	public static final String MODID = "lanvirel";

	/**
	 * The loader builds this once with the mod event bus. Every register is attached here, before
	 * the registry events fire; a register left out here keeps all its holders unbound.
	 */
	public LanvirelMod(IEventBus modEventBus, ModContainer modContainer) {
		// Subscribes this instance's @SubscribeEvent methods, here tick, to the game bus; without
		// it queued server work would never run.
		NeoForge.EVENT_BUS.register(this);
		// The payload event is posted on the mod bus, so its listener is added there and not on
		// the game bus.
		modEventBus.addListener(this::registerNetworking);
		LanvirelModBlocks.REGISTRY.register(modEventBus);
		LanvirelModItems.REGISTRY.register(modEventBus);
		LanvirelModEntities.REGISTRY.register(modEventBus);
		LanvirelModTabs.REGISTRY.register(modEventBus);
		LanvirelModFeatures.REGISTRY.register(modEventBus);
		LanvirelModMobEffects.REGISTRY.register(modEventBus);
		LanvirelModParticleTypes.REGISTRY.register(modEventBus);
		LanvirelModMenus.REGISTRY.register(modEventBus);
		LanvirelModSounds.REGISTRY.register(modEventBus);
		LanvirelModVariables.ATTACHMENT_TYPES.register(modEventBus);
		// The spec is registered as a COMMON config under this file name, which is the name
		// LanvirelModConfigEditor later shows for it.
		modContainer.registerConfig(ModConfig.Type.COMMON, ConfigurationSettingsConfiguration.SPEC, "LanviRel Configurations.toml");
	}

	/**
	 * Messages are collected during common setup and handed to the registrar when the payload
	 * event fires, which comes after it.
	 */
	private static final List<Consumer<PayloadRegistrar>> MESSAGES = new ArrayList<>();

	public static <T extends CustomPacketPayload> void addNetworkMessage(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
		// Stores a deferred call; each message is registered for both directions, with one codec
		// and one handler shared by both.
		MESSAGES.add(registrar -> registrar.playBidirectional(type, codec, handler));
	}

	private void registerNetworking(RegisterPayloadHandlersEvent event) {
		// All messages share a registrar for this mod's namespace; a message added after this
		// listener has run is never registered.
		PayloadRegistrar registrar = event.registrar(MODID);
		MESSAGES.forEach(message -> message.accept(registrar));
	}

	/**
	 * One pending action and the number of server ticks left before it runs; tick decrements the
	 * count in place.
	 */
	private static final class ServerWork {
		private final Runnable action;
		private int ticks;

		private ServerWork(Runnable action, int ticks) {
			this.action = action;
			this.ticks = ticks;
		}
	}

	/**
	 * The iterator of this queue is weakly consistent, so adding to it while tick walks it does
	 * not throw.
	 */
	private static final Collection<ServerWork> workQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Runs the action on the server thread after the given number of server ticks. Calls made on
	 * any other thread, such as the client's, are dropped.
	 */
	public static void queueServerWork(int tick, Runnable action) {
		if (Thread.currentThread().getThreadGroup() == SidedThreadGroups.SERVER)
			workQueue.add(new ServerWork(action, tick));
	}

	@SubscribeEvent
	public void tick(ServerTickEvent.Post event) {
		List<ServerWork> actions = new ArrayList<>();
		workQueue.forEach(work -> {
			// Each post-tick decrements before it checks, so work queued with 3 reads 2, 1 and 0
			// and runs on the third tick, while 0 or a negative delay runs on the first.
			work.ticks--;
			if (work.ticks <= 0)
				actions.add(work);
		});
		// Actions run after the pass over the queue, so work queued by an action waits for the
		// next tick.
		actions.forEach(work -> work.action.run());
		// Removal matches by equals, which ServerWork leaves as identity, so only the entries just
		// run are removed, even if the same action was queued again.
		workQueue.removeAll(actions);
	}
}
