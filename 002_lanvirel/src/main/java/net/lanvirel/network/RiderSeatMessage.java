/*
 * Sends a mount's entity id (as a VarInt) and a float height from client to server. register sets
 * up the serverbound payload type and a global receiver. The receiver queues RiderSeatSync.apply
 * on the server thread with the sending player and the decoded values.
 */
package net.lanvirel.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Serverbound: reports the rider height for the mount with the given entity id. */
public record RiderSeatMessage(int mountId, float height) implements CustomPacketPayload {
	public static final Type<RiderSeatMessage> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("lanvirel", "ultimate_rider_height"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RiderSeatMessage> CODEC =
			StreamCodec.of((b, m) -> { b.writeVarInt(m.mountId); b.writeFloat(m.height); },
					b -> new RiderSeatMessage(b.readVarInt(), b.readFloat()));

	@Override
	public Type<RiderSeatMessage> type() {
		return TYPE;
	}

	public static void register() {
		PayloadTypeRegistry.serverboundPlay().register(TYPE, CODEC);
		ServerPlayNetworking.registerGlobalReceiver(TYPE, (msg, ctx) ->
				ctx.server().execute(() -> RiderSeatSync.apply(ctx.player(), msg.mountId, msg.height)));
	}
}
