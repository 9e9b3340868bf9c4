/*
 * Carries one key event as an int from client to server and, on the server, runs the power-bind
 * procedure for the sending player when that int is 0. The codec writes and reads the value as
 * four bytes. handleData queues pressAction onto the game thread, and registerMessage hands type,
 * codec and handler to LanvirelMod during common setup.
 */
package net.lanvirel.network;

import net.lanvirel.LanvirelMod;
import net.lanvirel.procedures.PowerBindOnKeyPressedProcedure;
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
 * Sent by the client when the key is pressed; the procedure then runs for the sending player on
 * the server, where the player variables it sets are kept and synced from.
 */
@EventBusSubscriber(modid = "lanvirel")
public record PowerBindMessage(int eventType) implements CustomPacketPayload {
	public static final Type<PowerBindMessage> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lanvirel", "key_power_bind"));
	/**
	 * Any int decodes without a range check, so a value other than 0 arrives intact and is simply
	 * ignored by pressAction.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PowerBindMessage> STREAM_CODEC = StreamCodec.of((buffer, message) -> buffer.writeInt(message.eventType), buffer -> new PowerBindMessage(buffer.readInt()));

	@Override
	public Type<PowerBindMessage> type() {
		return TYPE;
	}

	public static void handleData(PowerBindMessage message, IPayloadContext context) {
		// Clientbound copies are dropped. enqueueWork defers the procedure off the network thread,
		// so it reads and changes the player on the game thread.
		if (context.flow() == PacketFlow.SERVERBOUND)
			context.enqueueWork(() -> pressAction(context.player(), message.eventType));
	}

	// Event type 0 is the key being pressed.
	public static void pressAction(Player entity, int type) {
		if (type == 0)
			PowerBindOnKeyPressedProcedure.execute(entity);
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		LanvirelMod.addNetworkMessage(TYPE, STREAM_CODEC, PowerBindMessage::handleData);
	}
}
