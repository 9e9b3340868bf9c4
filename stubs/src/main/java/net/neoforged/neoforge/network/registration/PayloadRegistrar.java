// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Keeps the registered payload types. There is no network: {@link #deliver} encodes a payload with its codec, and
 * the receiving side decodes it again and hands the copy to its handler in this process.
 */
public class PayloadRegistrar {
	private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
	}

	private static final Map<Identifier, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();
	/**
	 * The version is ignored; NeoForge uses it to check that both sides of a connection agree on
	 * their payloads.
	 */
	public PayloadRegistrar(String version) {
	}

	public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
		if (REGISTRATIONS.containsKey(type.id()))
			throw new IllegalStateException("Payload " + type.id() + " is already registered");
		REGISTRATIONS.put(type.id(), new Registration<>(codec, handler));
		return this;
	}

	/**
	 * Sends a payload the given way: it is encoded now, and the receiving side's handler gets a decoded copy on that
	 * side's thread (the receiver's executor), with the receiving side's player it concerns, found then (the client's
	 * player on the client, the sender's server player on the server; none drops it). Work it enqueues runs at once,
	 * being on that thread.
	 */
	public static void deliver(CustomPacketPayload payload, PacketFlow flow, Executor receiver, Supplier<? extends Player> player) {
		Registration<?> registration = REGISTRATIONS.get(payload.type().id());
		if (registration == null)
			throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
		deliver(registration, payload, flow, receiver, player);
	}

	@SuppressWarnings("unchecked")
	private static <T extends CustomPacketPayload> void deliver(Registration<T> registration, CustomPacketPayload payload, PacketFlow flow, Executor receiver, Supplier<? extends Player> player) {
		// Built-in registries only; a real connection's buffer carries the game's full registry
		// access, datapack registries included.
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
		((StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).encode(buffer, (T) payload);
		receiver.execute(() -> {
			Player handler = player.get();
			if (handler != null)
				handle(registration, ((StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).decode(buffer), flow, handler);
		});
	}

	private static <T extends CustomPacketPayload> void handle(Registration<T> registration, T copy, PacketFlow flow, Player player) {
		registration.handler().handle(copy, new IPayloadContext() {
			@Override
			public PacketFlow flow() {
				return flow;
			}

			@Override
			public Player player() {
				return player;
			}

			@Override
			public CompletableFuture<Void> enqueueWork(Runnable task) {
				task.run();
				return CompletableFuture.completedFuture(null);
			}
		});
	}
}
