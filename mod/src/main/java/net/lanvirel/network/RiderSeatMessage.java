/*
 * A client-to-server payload that asks for a rider seat height on a mount identified by its entity
 * id. It is registered during common setup like the other payloads. The handler passes the sending
 * player, the id and the height to RiderSeatSync.apply on the server thread.
 */
package net.lanvirel.network;

import net.lanvirel.LanvirelMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "lanvirel")
public record RiderSeatMessage(int mountId, float height)
        implements CustomPacketPayload {
    public static final Type<RiderSeatMessage> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("lanvirel", "ultimate_rider_height"));

    /**
     * Writes mountId as a VarInt and then height as a float, and decodes in the same order.
     * Changing one side without the other misreads every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RiderSeatMessage> CODEC =
            StreamCodec.of((buf, message) -> { buf.writeVarInt(message.mountId); buf.writeFloat(message.height); }, buf -> new RiderSeatMessage(buf.readVarInt(), buf.readFloat()));

    @Override
    public Type<RiderSeatMessage> type() {
        return TYPE;
    }

    /**
     * Only serverbound packets are acted on. context.player() supplies the sender, and enqueueWork
     * moves the apply call off the network thread.
     */
    public static void handle(RiderSeatMessage message, IPayloadContext context) {
        if (context.flow() == PacketFlow.SERVERBOUND) context.enqueueWork(() -> RiderSeatSync.apply(context.player(), message.mountId, message.height));
    }

    @SubscribeEvent
    public static void register(FMLCommonSetupEvent event) {
        LanvirelMod.addNetworkMessage(TYPE, CODEC, RiderSeatMessage::handle);
    }
}
