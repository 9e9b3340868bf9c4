// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.network.registration;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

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
 * Keeps the registered payload types. There is no network: {@link #deliver} encodes a payload with its codec,
 * decodes it again, and hands the copy to its handler in this process.
 */
public class PayloadRegistrar {
	private record Registration<T extends CustomPacketPayload>(Set<PacketFlow> flows, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
	}

	private static final Map<Identifier, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();
	public PayloadRegistrar(String version) {
	}

	public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
		if (REGISTRATIONS.containsKey(type.id()))
			throw new IllegalStateException("Payload " + type.id() + " is already registered");
		REGISTRATIONS.put(type.id(), new Registration<>(EnumSet.allOf(PacketFlow.class), codec, handler));
		return this;
	}

	/**
	 * Sends a payload the given way: the receiving side's handler gets a decoded copy, with the player it concerns
	 * (the receiver on the client, the sender on the server). Work it enqueues runs at once.
	 */
	public static void deliver(CustomPacketPayload payload, PacketFlow flow, Player player) {
		Registration<?> registration = REGISTRATIONS.get(payload.type().id());
		if (registration == null || !registration.flows().contains(flow))
			throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for " + flow);
		deliver(registration, payload, flow, player);
	}

	@SuppressWarnings("unchecked")
	private static <T extends CustomPacketPayload> void deliver(Registration<T> registration, CustomPacketPayload payload, PacketFlow flow, Player player) {
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
		((StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).encode(buffer, (T) payload);
		T copy = ((StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).decode(buffer);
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
