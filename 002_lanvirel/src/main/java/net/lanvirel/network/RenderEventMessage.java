/*
 * Defines a clientbound payload that wraps one RenderEventData. The codec delegates to data.write
 * and RenderEventData.read, so the wire layout lives entirely in that class. register adds only
 * the payload type and codec; no receiver is set up here.
 */
package net.lanvirel.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Clientbound: carries a {@link RenderEventData} to nearby players (see
 * {@link RenderEventSender}).
 */
public record RenderEventMessage(RenderEventData data) implements CustomPacketPayload {
	public static final Type<RenderEventMessage> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("lanvirel", "gr_render_event"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RenderEventMessage> CODEC =
			StreamCodec.of((b, m) -> m.data.write(b),
					b -> new RenderEventMessage(RenderEventData.read(b)));

	@Override
	public Type<RenderEventMessage> type() {
		return TYPE;
	}

	/** Clientbound registration. */
	public static void register() {
		// Registering the type is what lets ServerPlayNetworking.canSend and send in
		// RenderEventSender recognise TYPE.
		PayloadTypeRegistry.clientboundPlay().register(TYPE, CODEC);
	}
}
