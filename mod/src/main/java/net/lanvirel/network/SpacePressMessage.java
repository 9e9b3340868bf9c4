/*
 * Sends a key event to the server as one int and runs the space-release procedure for the sending
 * player only when that int is 1. The codec writes and reads the value as a plain four-byte int,
 * so the sender decides the event type. handleData queues pressAction for serverbound packets, and
 * registerMessage registers type, codec and handler through LanvirelMod at common setup.
 */
package net.lanvirel.network;

import net.lanvirel.LanvirelMod;
import net.lanvirel.procedures.SpacePressOnKeyReleasedProcedure;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by the client when the key is released; the procedure then runs for the sending player on
 * the server, where the player variables it sets are kept and synced from.
 */
@EventBusSubscriber(modid = "lanvirel")
public record SpacePressMessage(int eventType) implements CustomPacketPayload {
	public static final Type<SpacePressMessage> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lanvirel", "key_space_press"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SpacePressMessage> STREAM_CODEC = StreamCodec.of((buffer, message) -> buffer.writeInt(message.eventType), buffer -> new SpacePressMessage(buffer.readInt()));

	@Override
	public Type<SpacePressMessage> type() {
		return TYPE;
	}

	public static void handleData(SpacePressMessage message, IPayloadContext context) {
		// Clientbound packets are ignored. The work is queued rather than run inline, so the
		// procedure touches the player on the game thread.
		if (context.flow() == PacketFlow.SERVERBOUND)
			context.enqueueWork(() -> pressAction(context.player(), message.eventType));
	}

	// Event type 1 is the key being released.
	public static void pressAction(Player entity, int type) {
		// Any other value, including the press value 0, does nothing.
		if (type == 1)
			SpacePressOnKeyReleasedProcedure.execute(entity);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		LanvirelMod.addNetworkMessage(TYPE, STREAM_CODEC, SpacePressMessage::handleData);
	}
}
