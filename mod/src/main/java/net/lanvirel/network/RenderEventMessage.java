/*
 * Wraps RenderEventData as a custom payload for clients and registers its type id, codec and
 * handler with LanvirelMod during common setup. The codec delegates straight to RenderEventData's
 * write and read. The handler hands the decoded data to ClientRenderEvents on the game thread.
 */
package net.lanvirel.network;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.renderer.ClientRenderEvents;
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
public record RenderEventMessage(RenderEventData data) implements CustomPacketPayload {
    public static final Type<RenderEventMessage> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("lanvirel",
                    "gr_render_event"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RenderEventMessage> CODEC =
            StreamCodec.of(
                    (b, m) -> m.data.write(b),
                    b -> new RenderEventMessage(RenderEventData.read(b)));

    @Override public Type<RenderEventMessage> type() { return TYPE; }

    /**
     * Payloads arriving in the serverbound direction are ignored. Clientbound ones are queued with
     * enqueueWork, so accept runs on the main thread rather than the network thread.
     */
    public static void handle(RenderEventMessage m, IPayloadContext context) {
        if (context.flow() == PacketFlow.CLIENTBOUND)
            context.enqueueWork(() -> ClientRenderEvents.accept(m.data));
    }
    /**
     * Runs once on FMLCommonSetupEvent and is found through the EventBusSubscriber annotation on
     * the record.
     */
    @SubscribeEvent public static void register(FMLCommonSetupEvent event) {
        LanvirelMod.addNetworkMessage(TYPE, CODEC, RenderEventMessage::handle);
    }
}
